/*
 * Checks the rules the app's classes keep at their edges, with the app running under Robolectric:
 * licence key refusals, the access code lockout, owner switching without a licence, and the caps
 * on the server's key=value and history text. It also covers attachment sharing and merging, the
 * vault's backup fallback, snapshot rotation and update checks. A fresh Host is started before
 * each test. Most tests call the classes directly with its activity, while the snapshot and
 * install tests go through h.call as the page would.
 */
package br.blog.lminformatica.btccontrol

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    lateinit var h: Host
    val act get() = h.activity

    @Before fun start() { h = Host.start() }

    @Test fun licenceRefusals() {
        val lic = License(act)
        // Each refused key must come back with state "invalid"; the helper then passes on only its
        // message.
        fun msg(key: String) = lic.verify(key, null).also { assertEquals("invalid", it.state) }.message
        assertTrue(msg("LM1-ABCD-EFGH").contains("Removedor Autodesk"))
        assertTrue(msg("XYZ-ABCD").startsWith("Formato de chave desconhecido"))
        assertTrue(msg("LB1-ABCD-EFGH").startsWith("Chave incompleta"))
        // A key with the right prefix and 140 characters can still count as incomplete, while the
        // same length of other characters must fail as tampered.
        assertTrue(msg("LB1-" + "0".repeat(140)).startsWith("Chave incompleta"))
        assertEquals("Chave inválida ou adulterada.", msg("LB1-" + "A".repeat(140)))
        // Activating with a refused key must not report ok, and it must leave no licence file
        // behind.
        assertNull(lic.activate("LB1-" + "A".repeat(140), "Ana", "a@b.c", "11").takeIf { it.ok })
        assertFalse(File(act.filesDir, "licenca.bin").exists())
    }

    @Test fun accessCodeBlocksAfterFiveFailures() {
        val pw = Pw(act.filesDir)
        pw.set("1234")
        // The first four wrong codes give no wait and the fifth starts a 30-second block, during
        // which even the right code is refused.
        repeat(4) { assertEquals(0, pw.verify("x").getInt("wait")) }
        assertEquals(30, pw.verify("x").getInt("wait"))
        val blocked = pw.verify("1234")
        assertFalse(blocked.getBoolean("ok")); assertTrue(blocked.getInt("wait") > 0)
    }

    @Test fun ownerSwitchWithoutLicenceChangesNothing() {
        val owner = Owner(act, License(act))
        owner.setOwner("abc")
        Vault.write(File(act.filesDir, "dados.bin"), "meus".toByteArray())
        // Without a valid licence, the switch must refuse and leave the data file, the absence of
        // the titulares folder and the owner as they were.
        assertFalse(owner.switchTo().getBoolean("ok"))
        assertEquals("meus", String(Vault.read(File(act.filesDir, "dados.bin"))!!))
        assertFalse(File(act.filesDir, "titulares").exists())
        assertEquals("abc", owner.dataOwner())
    }

    @Test fun parseKvLimits() {
        // Thirteen nov lines, a 250-character one, an empty one, a line with no key and one with
        // no "=", with CRLF endings mixed in: only 12 news survive, and the map keeps just the
        // url, its key lowercased and both sides trimmed.
        val txt = (1..13).joinToString("\n") { "nov=n$it" } + "\r\nnov=" + "x".repeat(250) +
            "\nnov=\n=semchave\nsemigual\n URL = https://a/b?c=d \r\n"
        val (map, news) = Net.parseKv(txt)
        assertEquals(12, news.size)
        assertEquals(mapOf("url" to "https://a/b?c=d"), map)
        // A single 250-character value comes back cut to 200 characters.
        assertEquals(200, Net.parseKv("nov=" + "x".repeat(250)).second[0].length)
    }

    @Test fun parseHistLimits() {
        val same = (1..13).joinToString("\n") { "hist=1.0.0|t$it" }
        // Thirteen entries are capped at 12, whether they repeat one version or differ, and the
        // key matches in any case.
        assertEquals(12, Net.parseHist(same).size)
        val keys = (1..13).joinToString("\n") { "HIST=1.0.$it|v$it" }
        assertEquals(12, Net.parseHist(keys).size)
        // Only the line with a three-part numeric version and a text survives, its text cut to 200
        // characters; two-part, four-part and letter versions, a missing text and another key are
        // all dropped.
        assertEquals(listOf("1.2.3|" + "y".repeat(200)),
            Net.parseHist("hist=1.2|x\nhist=1.2.3.4|x\nhist=1.2.3\nhist=a.b.c|x\nnov=1.2.3|x\nhist=1.2.3|" + "y".repeat(300)))
    }

    /**
     * Stages the bytes to get a token, then attaches that token to an entry with the given owner
     * id.
     */
    private fun add(owner: String, bytes: ByteArray): JSONObject {
        val token = Anexos.stage("c.txt", bytes).getString("token")
        return Anexos.add(act, JSONObject().put("ownerKind", "entry").put("ownerId", owner).put("token", token))
    }

    @Test fun attachmentDuplicatesAndSharedBlobs() {
        val bytes = "comprovante".toByteArray()
        val a = add("e1", bytes)
        try { add("e1", bytes); fail() } catch (e: IllegalStateException) {
            assertEquals("este arquivo já está anexado a esta operação", e.message)
        }
        val b = add("e2", bytes)
        // The same bytes on a second owner share one stored file, so removing the first record
        // keeps the file and only removing the last one deletes it.
        assertEquals(1, Anexos.stats(act).getInt("files"))
        assertFalse(Anexos.remove(act, a.getString("Id")).getBoolean("fileDeleted"))
        assertEquals("ok", Anexos.raw(act, b.getString("Sha256")).getString("state"))
        assertTrue(Anexos.remove(act, b.getString("Id")).getBoolean("fileDeleted"))
        assertEquals("ausente", Anexos.raw(act, b.getString("Sha256")).getString("state"))
        assertFalse(Anexos.remove(act, b.getString("Id")).getBoolean("ok"))
    }

    @Test fun mergeSkipsKnownRepeatedAndInvalid() {
        val known = add("e1", "x".toByteArray())
        val sha = "ab".repeat(32)
        fun rec(id: String, kind: String = "tx", s: String = sha) =
            JSONObject().put("Id", id).put("OwnerKind", kind).put("OwnerId", "t").put("Sha256", s)
        // Six records: n1, a repeat of n1, an id already known, an empty id, another owner kind
        // and an uppercase hash; the test expects exactly one to be added.
        val batch = JSONArray().put(rec("n1")).put(rec("n1")).put(rec(known.getString("Id"))).put(rec(""))
            .put(rec("n2", kind = "conta")).put(rec("n3", s = "AB".repeat(32)))
        assertEquals(1, Anexos.merge(act, batch).getInt("added"))
        val merged = Anexos.list(act, "tx", "t").getJSONObject(0)
        // The merged record has no local file, so it lists as ausente while marked as in the
        // backup, and merging the same batch again adds nothing.
        assertEquals("ausente", merged.getString("State")); assertTrue(merged.getBoolean("InBackup"))
        assertEquals(0, Anexos.merge(act, batch).getInt("added"))
    }

    @Test fun vaultFallsBackToBak() {
        val f = File(act.filesDir, "v.bin")
        assertNull(Vault.read(f))
        // After two writes, zeroing the file makes read fall back to v1 from the .bak, and zeroing
        // both makes it throw.
        Vault.write(f, "v1".toByteArray()); Vault.write(f, "v2".toByteArray())
        assertEquals("v2", String(Vault.read(f)!!))
        f.writeBytes(ByteArray(40))
        assertEquals("v1", String(Vault.read(f)!!))
        File(f.path + ".bak").writeBytes(ByteArray(40))
        try { Vault.read(f); fail() } catch (e: Exception) {}
        val blob = Vault.encrypt("x".toByteArray())
        // Encrypting the same text twice must give different bytes, and changing one byte must
        // make decrypt throw.
        assertFalse(blob.contentEquals(Vault.encrypt("x".toByteArray())))
        blob[blob.size - 1] = (blob[blob.size - 1] + 1).toByte()
        try { Vault.decrypt(blob); fail() } catch (e: Exception) {}
    }

    @Test fun snapshotRotationKeepsTheNewest() {
        h.call("store.save", """{"data":"um"}""")
        // Eight manual snapshots plus one taken after new data must leave eight, the newest among
        // them, and that one reads back "dois".
        repeat(8) { h.call("store.snapshot", """{"tag":"manual"}""") }
        h.call("store.save", """{"data":"dois"}""")
        val name = h.call("store.snapshot").obj.getString("name")
        val names = (h.call("store.snapshots").value as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(8, names.size); assertTrue(name in names)
        assertEquals("dois", h.call("store.snapshotRead", """{"name":"$name"}""").value)
    }

    @Test fun updateVersionsAndHash() {
        // Parts compare as numbers, so 1.10.0 beats 1.9.9, while equal versions, or 1.0.0 against
        // 1.0, are not newer.
        assertTrue(Updates.newer("1.10.0", "1.9.9"))
        assertFalse(Updates.newer("1.0.0", "1.0"))
        assertFalse(Updates.newer("1.0.0", "1.0.0"))
        assertFalse(Updates.newer("0.9.10", "1.0.0"))
        assertFalse(Updates.check("1.0.0", "stubs/server/data/btccontrol.apk").getBoolean("available"))
        assertFalse(Updates.check("2.0.0", "").getBoolean("available"))
        val url = Updates.check("1.0.0", "").getString("url")
        // A hash that does not match the download must fail the install and leave no apk in the
        // cache, and a plain http url is refused outright.
        val r = h.call("upd.install", """{"url":"$url","sha256":"${"0".repeat(64)}"}""")
        assertEquals("O arquivo baixado não confere (SHA-256).", r.obj.getString("error"))
        assertFalse(File(act.cacheDir, "atualizacao.apk").exists())
        assertEquals("Somente HTTPS é permitido.", h.call("upd.install", """{"url":"http://servidor.example/a.apk","sha256":""}""").obj.getString("error"))
    }
}
