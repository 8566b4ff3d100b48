/*
 * Computes SHA-256 digests and renders bytes as lowercase hexadecimal text.
 */
package br.blog.lminformatica.btccontrol

import java.security.MessageDigest

/** SHA-256 + helper hex. */
object Hash {
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    /**
     * Each byte, negative ones included, yields exactly two digits, so length doubles.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
