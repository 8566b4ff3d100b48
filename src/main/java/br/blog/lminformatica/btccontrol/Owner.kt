package br.blog.lminformatica.btccontrol

import android.content.Context

import java.io.File

import org.json.JSONObject

/**
 * TITULAR EXCLUSIVO + TROCA EXPLÍCITA.
 *
 * Os dados do app (dados.bin, senha.bin, watch.bin, chat.bin e as pastas de backup)
 * pertencem a um titular. Para servir A OUTRO titular, SEPARAMOS (não apagamos): movemos
 * tudo para uma pasta do titular anterior e restauramos a pasta do titular
 * incoming (ou deixamos em branco, se for a primeira vez). Nada é destruído:
 * cada conjunto fica guardado em filesDir/titulares/<dono>/.
 */
class Owner(private val ctx: Context, private val lic: License) {

    private val prefs = ctx.getSharedPreferences("lmbtc", Context.MODE_PRIVATE)

    @Volatile var pendingOldLic: ByteArray? = null  // última licença anterior (rascunho)
    @Volatile var pendingSet = false            // houve troca recente (flag)

    private val names = listOf("dados.bin", "dados.bin.bak", "senha.bin", "senha.bin.bak","watch.bin","watch.bin.bak") // estado do titular
    private val dirs = listOf("copias", "pre_update")     // backups só são do titular também

    private val chat = listOf("chat.bin", "chat.bin.bak")

    private val root: File get() = File(ctx.filesDir, "titulares")

    fun dataOwner(): String = prefs.getString("dono", "") ?: ""
    fun setOwner(id: String) = prefs.edit().putString("dono", id).apply()

    /**
     * Keeps only letters and digits so the id is a single folder name under titulares. An id with
     * none of them maps to "semdono", the same folder used when no owner is recorded.
     */
    private fun safe(id: String): String =
        id.filter { it.isLetterOrDigit() }.ifEmpty { "semdono" }

    /** Estado para o app decidir se precisa perguntar. conflict = licença é de
        um titular E os dados atuais são de outro. */
    fun state(): JSONObject {
        val licOwner = lic.ownerId()
        var d = dataOwner()
        // When the data has no owner yet, the license owner adopts it without asking, so the first
        // restore never reports a conflict.
        if (licOwner.isNotEmpty() && d.isEmpty()) { setOwner(licOwner); d = licOwner } // 1ª restauração = importa sem perguntar
        // The comparison ignores case, so ids that differ only in case count as the same owner.
        val conflict = licOwner.isNotEmpty() && d.isNotEmpty() && !d.equals(licOwner, ignoreCase = true)
        return JSONObject()
            .put("conflict", conflict)
            .put("licOwner", licOwner)
            .put("dataOwner", d)
            .put("customer", lic.status().customer)
    }

    private fun move(src: File, dest: File, stamp: String) {
        if (!src.exists()) return
        if (dest.exists()) {
            // Nothing already in the stash is overwritten. The older entry goes aside with the
            // timestamp suffix, as in dados.bin.<ts>, and the new one takes the plain name.
            dest.renameTo(File(dest.parentFile, "${dest.name}.${stamp}"))
        }
        dest.parentFile?.mkdirs()
        // Copying uses overwrite=false, and the source is removed only after the copy.
        if (!src.renameTo(dest)) { // se o rename falhar, copia e remove a origem
            src.copyRecursively(dest, false); src.deleteRecursively()
        }
    }

    private fun copyBack(src: File, dest: File) {
        if (!src.exists()) return
        if (dest.exists()) dest.deleteRecursively()
        src.copyRecursively(dest, false)
    }

    /** SEPARA os dados do titular anterior guardando-os SEPARADOS (pasta do
        dono anterior), restaura os do titular incoming e grava o novo dono.
        Nunca apaga: cada titular mantém seu conjunto e pode trocar depois. */
    @Synchronized
    fun switchTo(): JSONObject {
        // valida a licença nova antes de mexer em qualquer dado
        val newOwner = lic.ownerId()
        // Returns before any file is moved, so a license without an owner id leaves everything as
        // it was.
        if (newOwner.isEmpty()) {
            return JSONObject().put("ok", false)
                .put("error", "Licença inválida: nada foi alterado.")
        }
        val ts = System.currentTimeMillis().toString()
        val cur = dataOwner().ifEmpty { "semdono" }
        try {
            // 1) guarda os dados ATUAIS separados (em pasta do titular anterior)
            val stash = File(root, safe(cur)); stash.mkdirs()
            for (f in names + chat) move(File(ctx.filesDir, f), File(stash, f), ts)
            for (d in dirs) move(File(ctx.filesDir, d), File(stash, d), ts)
            // 2) restaura os guardados do titular INCOMING (se existir; do contrário fica em branco)
            val saved = File(root, safe(newOwner))
            // Only dados.bin decides whether the incoming owner has a saved set. Chat is checked
            // separately below.
            val hasSaved = File(saved, "dados.bin").exists()
            if (hasSaved) {
                for (f in names) copyBack(File(saved, f), File(ctx.filesDir, f))
                for (d in dirs) copyBack(File(saved, d), File(ctx.filesDir, d))
            }
            // Chat files are restored on their own check, even when hasSaved is false.
            if (File(saved,"chat.bin").exists()) for (f in chat) copyBack(File(saved,f), File(ctx.filesDir,f))
            // 3) por último, o novo dono.
            setOwner(newOwner)
            pendingOldLic = null; pendingSet = false
            return JSONObject().put("ok", true).put("restored", hasSaved)
        } catch (e: Exception) {
            // Files moved before the exception stay in the stash folder.
            return JSONObject().put("ok", false)
                .put("error", "Não foi possível separar os dados: ${e.message}. Nada foi apagado.")
        }
    }

    fun cancel(): Boolean = synchronized(this) {
        if (pendingSet) {
            // Puts the previous license bytes back only while a switch is pending. Otherwise
            // nothing changes.
            lic.restoreRaw(pendingOldLic)
            pendingOldLic = null
            pendingSet = false
            true
        } else false
    }
}
