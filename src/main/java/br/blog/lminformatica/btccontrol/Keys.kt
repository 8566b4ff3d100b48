package br.blog.lminformatica.btccontrol

/**
 * Chave pública embutida (em HEX) e seus bytes, decodificados sob demanda.
 */
object Keys {
    const val PUBLIC_HEX = "4543533120000000515a7a70e67bf6271267d6d10ccaf5b9a241651e985bd08d9069e9a8fcc1107c4d4f7047d7e6624a862ef5fc3bc59a4202bace57ffee7248af50a9ea6302d300"
    const val PUBLIC_HASH = "68235dc4ab4396e4d765ae2b15f681016c04b122aaed3090de963a25fe0d6a7b"

    /**
     * Two hex digits per byte, decoded once on first access and then cached.
     */
    val publicBlob: ByteArray by lazy {
        PUBLIC_HEX.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
