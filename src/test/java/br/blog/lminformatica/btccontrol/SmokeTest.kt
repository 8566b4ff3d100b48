package br.blog.lminformatica.btccontrol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun smoke() {
        val h = Host.start()
        h.echo = { println(it) }
        assertEquals(true, h.call("ui.ready").value)
        println(h.call("lic.status").value)
        println(h.call("store.save", """{"data":"{\"a\":1}"}""").value)
        println(h.call("store.load").value)
        println(h.call("support.send", """{"assunto":"x","texto":"y"}""").value)
        println(h.call("upd.check").value)
    }
}
