/*
 * Stores attachment files for "entry" and "tx" records in two steps. stage keeps a picked file,
 * and an optional smaller re-encoding, in memory under a random token. add later encrypts the
 * chosen variant to disk and appends a record to an encrypted JSON index. Every blob is named by
 * the SHA-256 of its plaintext, so several records can share one file, and reads decrypt and
 * re-hash it to report "ok", "ausente" or "corrompido". Index and blobs use AES-GCM with a fresh
 * key wrapped by Vault or a fixed software key, and the methods that touch them serialize on one
 * lock.
 */
package br.blog.lminformatica.btccontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Comprovantes digitais anexados a operacoes (entry/tx): os arquivos ficam
// guardados, CRIPTOGRAFADOS, dentro dos dados do app (a chave de cada arquivo
// e protegida pelo cofre).
object Anexos {
    /**
     * 25 MiB, that is 26,214,400 bytes; add and put reject empty payloads and anything larger.
     */
    const val MAX_BYTES = 25L * 1024 * 1024

    // Leitura em duas etapas: o arquivo escolhido fica em staging na memoria
    // ATE o usuario escolher a operacao -- so entao vai pro disco.
    class Staged(
        val name: String,
        val mime: String,
        val bytes: ByteArray,
        val opt: ByteArray?
    )

    /**
     * Staged files keyed by token. Entries leave only through a successful add, discard or
     * clearStage, so an abandoned staging stays in memory until one of those runs.
     */
    private val stage = ConcurrentHashMap<String, Staged>()
    /**
     * Guards the index read-modify-write in add, remove and merge, and the blob checks. Without
     * it, two adds could each load the same index, and the later save would drop the other's
     * record.
     */
    private val lock = Any()

    /**
     * Drops every staged file, including ones whose tokens the UI may still hold; a later add with
     * such a token fails and asks for a new import.
     */
    fun clearStage() { stage.clear() }

    /**
     * Returns the token, the sizes and the plaintext hash so the UI can offer the optimized
     * variant; optSize is -1 when optimize produced nothing. optWorth needs at least a 10% saving:
     * with a 1,000-byte original, a 900-byte candidate counts and a 901-byte one does not.
     */
    fun stage(name: String, bytes: ByteArray): JSONObject {
        val mime = mimeOf(name, bytes)
        // 16 hex characters taken from a random UUID with its dashes removed.
        val token = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        val opt = optimize(bytes, mime)
        // The original bytes are kept too, so add can still store the original when the optimized
        // variant is declined.
        stage[token] = Staged(name, mime, bytes, opt)
        return JSONObject()
            .put("token", token).put("origSize", bytes.size)
            .put("optSize", opt?.size ?: -1)
            .put("optWorth", opt != null && opt.size <= bytes.size * 0.9)
            .put("sha", sha(bytes))
    }

    /**
     * A null list clears every staged file; otherwise unknown tokens are ignored. Always reports
     * true.
     */
    fun discard(tokens: JSONArray?): Boolean {
        if (tokens == null) { stage.clear(); return true }
        for (i in 0 until tokens.length()) stage.remove(tokens.getString(i))
        return true
    }

    /**
     * The name's extension decides first. For PDF, the first four bytes matching a fixed signature
     * also count, whatever the extension. Names with no known extension become PNG when the first
     * two bytes match, and otherwise fall back to JPEG whatever they hold.
     */
    private fun mimeOf(name: String, b: ByteArray): String {
        val n = name.lowercase()
        if (n.endsWith(".pdf") || (b.size > 4 && b[0]==0x25.toByte() && b[1]==0x50.toByte() && b[2]==0x44.toByte() && b[3]==0x46.toByte())) return "application/pdf"
        if (n.endsWith(".png")) return "image/png"
        if (n.endsWith(".webp")) return "image/webp"
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg"
        return if (b.size > 3 && b[0]==0x89.toByte() && b[1]==0x50.toByte()) "image/png" else "image/jpeg"
    }

    // Reduz o lado maior a `side`. 0 = nao escala.
    private fun scaledTo(src: Bitmap, side: Int): Bitmap {
        // Keeps the aspect ratio: a 4000x3000 bitmap with side 1280 gets k=0.32 and becomes
        // 1280x960. Returns the same instance when no scaling is needed, which callers test with
        // !== before recycling.
        val longest = maxOf(src.width, src.height)
        if (side <= 0 || longest <= side) return src
        val k = side.toDouble() / longest
        return Bitmap.createScaledBitmap(src,
            (src.width * k).toInt().coerceAtLeast(1),
            (src.height * k).toInt().coerceAtLeast(1), true)
    }

    // Tons de cinza (luma 299/587/114), canal r=g=b.
    // levels 256 = so tira a cor; menor = quantiza em `levels` tons.
    private fun grayLevels(src: Bitmap, levels: Int): Bitmap {
        // Alpha is dropped, so every output pixel is opaque.
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
            // Integer luma; pure red (255,0,0) gives 76245/1000 = 76.
            var y = (299 * r + 587 * g + 114 * b) / 1000
            if (levels < 256) {
                val top = levels - 1
                // Rounds to the nearest of `levels` steps and maps back to 0..255. With levels 16
                // (top 15), y=200 gives (3000+127)/255 = 12, then 12*255/15 = 204, while 0 and 255
                // stay 0 and 255.
                y = (y * top + 127) / 255 * 255 / top
            }
            px[i] = (0xFF shl 24) or (y shl 16) or (y shl 8) or y
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }

    /**
     * PNG ignores q and is written at 100, as PNG output is lossless.
     */
    private fun enc(b: Bitmap, png: Boolean, q: Int): ByteArray {
        val bo = ByteArrayOutputStream()
        b.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                   if (png) 100 else q, bo)
        return bo.toByteArray()
    }

    /**
     * Builds re-encoded candidates and returns the smallest only when it is strictly smaller than
     * raw. Returns null for mimes other than JPEG or PNG, for undecodable data, or on any thrown
     * error, including running out of memory.
     */
    private fun optimize(raw: ByteArray, mime: String): ByteArray? {
        if (mime != "image/jpeg" && mime != "image/png") return null
        return try {
            val png = mime == "image/png"
            // The first pass reads only the dimensions, so a huge image is not fully decoded just
            // to choose a sample size.
            val o0 = BitmapFactory.Options(); o0.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(raw, 0, raw.size, o0)
            if (o0.outWidth <= 0) return null
            // PNG: sem subamostragem. JPEG: amostragem em potencia de 2 ate ~1280.
            var sample = 1
            if (!png) {
                val longSide = maxOf(o0.outWidth, o0.outHeight)
                // Halves while the sampled long side stays at least 1280. A 5000-pixel side gives
                // sample 2 (2500), since 5000/4 = 1250 is below 1280; scaledTo then brings 2500
                // down to 1280.
                while (longSide / (sample * 2) >= 1280) sample *= 2
            }
            val o = BitmapFactory.Options(); o.inSampleSize = sample
            // The second pass decodes for real; a null bitmap means the data is not a decodable
            // image.
            val src = BitmapFactory.decodeByteArray(raw, 0, raw.size, o) ?: return null
            // Candidato base: PNG sem perda / JPEG 1280 q85. Se o menor nao
            // chegar a 65% do original, tenta tambem versoes em tons de cinza.
            val cands = ArrayList<ByteArray>()
            // The PNG base is lossless at full resolution; the JPEG base is resized to at most
            // 1280 and re-encoded at quality 85.
            if (png) {
                cands.add(enc(src, true, 0))
            } else {
                val b1 = scaledTo(src, 1280)
                cands.add(enc(b1, false, 85))
                if (b1 !== src) b1.recycle()
            }
            // Only one base candidate exists here. Gray variants are tried when it exceeds 65% of
            // the input, e.g. 700,000 bytes against a 1,000,000-byte original (limit 650,000).
            val floor = cands.minOf { it.size }
            if (floor > raw.size * 0.65) {
                if (png) {
                    // PNG: 16 tons de cinza no tamanho original, em 1400 e em 1000.
                    val targets = intArrayOf(0, 1400, 1000)
                    // Target 0 means no scaling, so the first gray version keeps full size.
                    for (t in targets) {
                        val b2 = scaledTo(src, t)
                        val g = grayLevels(b2, 16)
                        cands.add(enc(g, true, 0))
                        g.recycle()
                        if (b2 !== src) b2.recycle()
                    }
                } else for ((q2, t2) in arrayOf(intArrayOf(75, 1280), intArrayOf(65, 1100))) {
                    val b2 = scaledTo(src, t2)
                    val g = grayLevels(b2, 256)
                    cands.add(enc(g, false, q2))
                    g.recycle()
                    if (b2 !== src) b2.recycle()
                }
            }
            // src is recycled only after every candidate is encoded, since each loop pass rescales
            // from it.
            src.recycle()
            // o menor candidato, e so se encolher o original
            val best = cands.minByOrNull { it.size } ?: return null
            if (best.size < raw.size) best else null
        } catch (_: Throwable) { null }
    }

    // ---- cifra por blob: AES-GCM, chave NOVA por arquivo, chave embrulhada ----
    private fun seal(act: MainActivity, plain: ByteArray): ByteArray {
        // A fresh 256-bit key per call means equal plaintexts produce different blobs. The file
        // stays readable only while unwrapKey can recover the stored key.
        val keyGen = KeyGenerator.getInstance("AES"); keyGen.init(256)
        val key = keyGen.generateKey()
        val enc = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates one, which is read back from enc.iv.
        enc.init(Cipher.ENCRYPT_MODE, key)
        val iv = enc.iv
        val ct = enc.doFinal(plain)
        val wrapped = wrapKey(act, key.encoded)
        // 4 magic bytes, a 2-byte length, then the wrapped key, the IV and the ciphertext with its
        // tag.
        val out = ByteArray(4 + 2 + wrapped.size + iv.size + ct.size)
        // "ANX1" + u16(len wrapped) + wrapped + iv + ct+tag
        out[0]='A'.code.toByte(); out[1]='N'.code.toByte(); out[2]='X'.code.toByte(); out[3]='1'.code.toByte()
        // Big-endian length: a 300-byte wrapped key is stored as 0x01, 0x2C. Only two bytes are
        // used, so the wrapped key must stay under 65,536 bytes.
        out[4]=(wrapped.size ushr 8).toByte(); out[5]=(wrapped.size).toByte()
        System.arraycopy(wrapped, 0, out, 6, wrapped.size)
        System.arraycopy(iv, 0, out, 6 + wrapped.size, iv.size)
        System.arraycopy(ct, 0, out, 6 + wrapped.size + iv.size, ct.size)
        return out
    }

    private fun unseal(act: MainActivity, blob: ByteArray): ByteArray {
        // 34 bytes is the 6-byte header plus a 12-byte IV and a 16-byte tag, the minimum before
        // any wrapped key or ciphertext.
        require(blob.size > 6 + 28 && blob[0]=='A'.code.toByte() && blob[1]=='N'.code.toByte() && blob[2]=='X'.code.toByte() && blob[3]=='1'.code.toByte()) { "formato desconhecido" }
        // Reads the big-endian length back: 0x01, 0x2C gives 256 + 44 = 300.
        val wl = ((blob[4].toInt() and 0xFF) shl 8) or (blob[5].toInt() and 0xFF)
        val wrapped = blob.copyOfRange(6, 6 + wl)
        val keyBytes = unwrapKey(act, wrapped)
        // The IV is taken as exactly 12 bytes after the wrapped key, so this relies on seal's
        // cipher producing a 12-byte IV.
        val iv = blob.copyOfRange(6 + wl, 6 + wl + 12)
        val ct = blob.copyOfRange(6 + wl + 12, blob.size)
        val key = SecretKeySpec(keyBytes, "AES")
        val dec = Cipher.getInstance("AES/GCM/NoPadding")
        dec.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        // doFinal checks the 128-bit tag and throws if the blob or key does not match, which state
        // turns into "corrompido".
        return dec.doFinal(ct)
    }

    /**
     * Creates the folder on every call, so callers never see it missing.
     */
    private fun dir(act: MainActivity): File = File(act.filesDir, "anexos").also { it.mkdirs() }
    private fun idx(act: MainActivity) = File(dir(act), "indice.bin")
    /**
     * Blobs are content-addressed: the name is the hex SHA-256 of the plaintext, so the same file
     * added twice maps to one blob.
     */
    private fun blob(act: MainActivity, hash: String) = File(dir(act), "$hash.bin")

    // Indice cifrado como os arquivos, gravado com bak e rename; se o principal
    // nao abre, tenta o bak.
    private fun load(act: MainActivity): JSONArray {
        // Returns an empty list only when neither the index nor its .bak exists. A file that
        // exists but fails to decrypt or parse falls through to the .bak.
        val f = idx(act)
        if (!f.exists() && !File(f.path + ".bak").exists()) return JSONArray()
        // A missing index and .bak mean no attachments yet. If both the main file and .bak fail, load
        // throws, so no caller goes on to save over them.
        return try { JSONArray(String(unseal(act, f.readBytes()), Charsets.UTF_8)) }
        catch (_: Exception) {
            try { JSONArray(String(unseal(act, File(f.path + ".bak").readBytes()), Charsets.UTF_8)) }
            catch (_: Exception) { throw IllegalStateException("o índice dos comprovantes não pôde ser lido (nada foi alterado)") }
        }
    }

    /**
     * Writes the new index to .tmp first, then copies the current one to .bak, deletes it and
     * renames .tmp into place. Between the delete and the rename only .bak holds the index, and
     * load already falls back to it.
     */
    private fun save(act: MainActivity, a: JSONArray) {
        val f = idx(act); val tmp = File(f.path + ".tmp")
        tmp.writeBytes(seal(act, a.toString().toByteArray(Charsets.UTF_8)))
        if (f.exists()) { try { f.copyTo(File(f.path + ".bak"), overwrite = true) } catch (_: Exception) {}; f.delete() }
        // When the rename fails, the bytes are copied over and the temporary file is removed.
        if (!tmp.renameTo(f)) { f.writeBytes(tmp.readBytes()); tmp.delete() }
    }

    // ---- chave do blob: embrulhada pelo Vault; em pacote ".teste" com
    // att_soft=1 usa uma chave fixa de software.
    private fun soft(act: MainActivity): Boolean = act.packageName.endsWith(".teste") &&
        act.getSharedPreferences("lmbtc", Context.MODE_PRIVATE).getString("att_soft","") == "1"
    /**
     * The key is the SHA-256 of a fixed string, so every install of a ".teste" package with
     * att_soft=1 shares it. Encryption returns the IV followed by ciphertext and tag; decryption
     * reads the IV from the first 12 bytes and decrypts the rest.
     */
    private fun softCipher(mode: Int, data: ByteArray): ByteArray {
        val key = SecretKeySpec(
            Hash.sha256("SOFT_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)),
            "AES")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        return if (mode == Cipher.ENCRYPT_MODE) {
            c.init(mode, key); c.iv + c.doFinal(data)
        } else {
            c.init(mode, key, GCMParameterSpec(128, data, 0, 12))
            c.doFinal(data, 12, data.size - 12)
        }
    }
    /**
     * Changing att_soft after blobs exist changes which unwrap runs, so blobs sealed under the
     * other mode stop opening and read as "corrompido".
     */
    private fun wrapKey(act: MainActivity, k: ByteArray): ByteArray =
        if (soft(act)) softCipher(Cipher.ENCRYPT_MODE, k) else Vault.encrypt(k)
    private fun unwrapKey(act: MainActivity, b: ByteArray): ByteArray =
        if (soft(act)) softCipher(Cipher.DECRYPT_MODE, b) else Vault.decrypt(b)

    /**
     * Used both as the blob name and as the integrity check. raw, put and merge accept only 64
     * lowercase hex characters, so their hashes reach blob names only in that form.
     */
    private fun sha(b: ByteArray) = Hash.hex(Hash.sha256(b))

    // Verifica o blob deste hash: "ok" (conferiu), "ausente", "corrompido".
    private fun state(act: MainActivity, hash: String, out: Array<ByteArray?>? = null): String {
        // Only a missing file is "ausente"; content that cannot be read, cannot be decrypted or
        // has the wrong hash is "corrompido". When out is given, its slot 0 receives the plaintext
        // on "ok" only, which lets data, page, export and raw reuse the decrypted bytes.
        val f = blob(act, hash)
        if (!f.exists()) return "ausente"
        return try {
            val plain = unseal(act, f.readBytes())
            if (sha(plain) != hash) "corrompido" else { out?.set(0, plain); "ok" }
        } catch (_: Exception) { "corrompido" }
    }

    // ---- anexar ----
    fun add(act: MainActivity, a: JSONObject): JSONObject = synchronized(lock) {
        // Runs under the lock, in this order: validate, pick the variant, reject duplicates, write
        // the blob, read it back, and only then append the record and drop the staging token. A
        // failure therefore leaves the index untouched and the token usable for a retry.
        val kind = a.getString("ownerKind"); val owner = a.getString("ownerId")
        require(kind == "entry" || kind == "tx") { "operação inválida" }
        if (owner.isEmpty()) throw IllegalArgumentException("escolha a operação")
        val staged = stage[a.getString("token")]
            ?: throw IllegalStateException("o arquivo lido não está mais disponível: importe o comprovante de novo")
        // The optimized variant is used only when it was asked for and exists; otherwise the
        // original bytes are stored even if opt was requested.
        val optChosen = a.optBoolean("opt", false) && staged.opt != null
        val bytes = if (optChosen) staged.opt!! else staged.bytes
        // Checked on the chosen variant, so an optimized version under the limit can be stored
        // even when its original exceeds 25 MiB.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw IllegalArgumentException("arquivo fora do limite (25 MB)")
        val hash = sha(bytes)
        // Loaded after the staging checks; if the index cannot be read, load throws and nothing is
        // written.
        val arr = load(act)
        // Duplicates are per owner: the same file on another operation is allowed and shares the
        // existing blob.
        for (i in 0 until arr.length()) {   // mesmo arquivo na mesma operacao = duplicado
            val it = arr.getJSONObject(i)
            if (it.getString("OwnerKind") == kind && it.getString("OwnerId") == owner && it.getString("Sha256") == hash)
                throw IllegalStateException("este arquivo já está anexado a esta operação")
        }
        val f = blob(act, hash)
        // An existing blob with this hash is reused and not rewritten; the read-back below still
        // checks it.
        if (!f.exists()) {
            val tmp = File(f.path + ".tmp")
            tmp.writeBytes(seal(act, bytes)); if (!tmp.renameTo(f)) { f.writeBytes(tmp.readBytes()); tmp.delete() }
        }
        // Conferencia pos-gravacao: reler o blob e conferir o hash ANTES de
        // registrar; falhou -> apaga o blob e nao registra nada.
        val check = try {
            if (sha(unseal(act, f.readBytes())) == hash) "ok" else "o conteúdo lido difere do gravado"
        } catch (e: Throwable) {
            // The message names the first stack frame from the app's own package, if any, to show
            // where the read failed.
            val at = e.stackTrace.firstOrNull { it.className.contains("lminformatica") }
            val where = if (at != null) at.methodName + ":" + at.lineNumber else ""
            "${e.javaClass.simpleName}: ${e.message ?: ""} / ${e.cause?.javaClass?.simpleName ?: ""}: ${e.cause?.message ?: ""} @ $where"
        }
        if (check != "ok") {
            f.delete()
            throw IllegalStateException("a conferência do arquivo guardado falhou ($check); nada foi registrado")
        }
        // Record keys are capitalized, unlike the lowercase keys returned by stage. OrigSize and
        // OrigSha256 always describe the staged original, while Size and Sha256 describe what was
        // stored.
        val rec = JSONObject()
            .put("Id", "at-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12))
            .put("OwnerKind", kind).put("OwnerId", owner)
            .put("Name", staged.name).put("Mime", staged.mime)
            .put("Sha256", hash).put("Size", bytes.size)
            .put("OrigSize", staged.bytes.size)
            .put("OrigSha256", sha(staged.bytes))
            .put("Variant", if (optChosen) "otimizado" else "original")
            .put("Opt", optChosen)                // otimizado sob demanda por anexo (opt-in)
            .put("AddedAt", System.currentTimeMillis() / 1000)
            .put("InBackup", false)
        arr.put(rec); save(act, arr)
        // Removed only after save returns, so a failed save keeps the staged file for a retry.
        stage.remove(a.getString("token"))
        rec
    }

    /**
     * An empty kind or owner acts as a wildcard. Each returned record is a copy with a State field
     * from decrypting and hashing its blob, so listing costs one full decryption per record.
     */
    fun list(act: MainActivity, kind: String, owner: String): JSONArray = synchronized(lock) {
        val arr = load(act); val out = JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            if (kind.isNotEmpty() && it.getString("OwnerKind") != kind) continue
            if (owner.isNotEmpty() && it.getString("OwnerId") != owner) continue
            val o = JSONObject(it.toString())
            out.put(o.put("State", state(act, it.getString("Sha256"))))
        }
        out
    }

    /**
     * Loads the whole index on each call and returns the first record with that Id, or null.
     */
    private fun find(act: MainActivity, id: String): JSONObject? {
        val arr = load(act)
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("Id") == id) return arr.getJSONObject(i)
        return null
    }

    // Dados para a UI: PDF = pagina 0 renderizada em JPEG; imagem grande ou com
    // maxSide = JPEG reduzido; o resto vai como esta, em base64.
    fun data(act: MainActivity, id: String, maxSide: Int): JSONObject = synchronized(lock) {
        // A missing Id yields only state "removido"; any other state that is not "ok" returns the
        // metadata without "b64".
        val it = find(act, id) ?: return JSONObject().put("state", "removido")
        val bytes = arrayOfNulls<ByteArray>(1)
        val st = state(act, it.getString("Sha256"), bytes)
        val r = JSONObject().put("state", st).put("name", it.getString("Name"))
            .put("mime", it.getString("Mime")).put("size", it.getLong("Size"))
        val raw = bytes[0] ?: return r
        if (it.getString("Mime") == "application/pdf") {
            // PDFs always go through page 0 rendering, at 1400 pixels when no size is given.
            val side = if (maxSide > 0) maxSide else 1400
            return try { pdfPage(act, raw, 0, side, r) } catch (_: Throwable) { r.put("state", "corrompido") }
        }
        // sem maxSide, so imagens acima de 8 MB sao reduzidas (a 2400);
        // arquivos pequenos passam sem tocar
        if (maxSide <= 0 && raw.size <= 8 * 1024 * 1024)
            // The stored bytes go out unchanged here, with no "jpeg" flag, so the mime field still
            // describes them.
            return r.put("b64", Base64.encodeToString(raw, Base64.NO_WRAP))
        val target = if (maxSide > 0) maxSide else 2400
        val o0 = BitmapFactory.Options(); o0.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(raw, 0, raw.size, o0)
        var s = 1
        // Power-of-two sampling as in optimize, but against target: a 5000-pixel side with target
        // 2400 gives s=2, because 5000/4 = 1250 is below 2400.
        while (maxOf(o0.outWidth, o0.outHeight) / (s * 2) >= target) s *= 2
        val o = BitmapFactory.Options(); o.inSampleSize = s
        // If the bytes cannot be decoded as a bitmap, they are returned as stored instead of
        // failing.
        val dec = BitmapFactory.decodeByteArray(raw, 0, raw.size, o)
            ?: return r.put("b64", Base64.encodeToString(raw, Base64.NO_WRAP))
        // Exact fit after sampling: a 2500-pixel side gives k=0.96 and ends at 2400. k is capped
        // at 1, so smaller images are never enlarged.
        val k = minOf(1.0, target.toDouble() / maxOf(dec.width, dec.height))
        val fit = if (k < 1.0) Bitmap.createScaledBitmap(dec,
            (dec.width * k).toInt().coerceAtLeast(1), (dec.height * k).toInt().coerceAtLeast(1), true) else dec
        val bo = ByteArrayOutputStream()
        // The output is JPEG at quality 80 whatever the stored mime, marked by "jpeg" and
        // "preview".
        fit.compress(Bitmap.CompressFormat.JPEG, 80, bo)
        return r.put("b64", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP))
            .put("jpeg", true).put("preview", true)
    }

    /**
     * PdfRenderer needs a file descriptor, so the bytes go to a uniquely named cache file that the
     * finally block deletes even when rendering throws.
     */
    private fun pdfPage(act: MainActivity, raw: ByteArray, pageNum: Int, side: Int, r: JSONObject): JSONObject {
        val tmp = File(act.cacheDir, "att_${System.nanoTime()}.pdf")
        try {
            tmp.writeBytes(raw)
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { ren ->
                    val idx = pageNum.coerceIn(0, ren.pageCount - 1)
                    // The page number is clamped to the document, so going past either end shows
                    // the first or last page. A PDF with no pages makes coerceIn throw, which the
                    // callers report as "corrompido".
                    val bmp = ren.openPage(idx).use { p -> Ocr.renderPage(p, side) }
                    val bo = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, bo)
                    bmp.recycle()
                    // "page" tells the viewer which index was actually shown after clamping.
                    return r.put("pdf", true).put("pages", ren.pageCount).put("page", idx)
                        .put("jpeg", true).put("b64", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP))
                }
            }
        } finally { tmp.delete() }
    }

    // pagina sob demanda (prev/next do visualizador)
    fun page(act: MainActivity, id: String, page: Int, side: Int): JSONObject {
        // Only the lookup and decryption run under the lock; rendering happens after it is
        // released.
        val raw = arrayOfNulls<ByteArray>(1)
        val (it, st) = synchronized(lock) {
            val rec = find(act, id) ?: return JSONObject().put("state", "removido")
            Pair(rec, state(act, rec.getString("Sha256"), raw))
        }
        val r = JSONObject().put("state", st).put("name", it.getString("Name"))
        val b = raw[0] ?: return r
        return try { pdfPage(act, b, page, side, r) } catch (_: Throwable) { r.put("state", "corrompido") }
    }

    /**
     * Throws instead of returning a state, with separate messages for a missing blob and a
     * mismatched one. The call to act.saveFile runs outside the lock, with the plaintext passed as
     * base64.
     */
    fun export(act: MainActivity, id: String): JSONObject {
        val raw = arrayOfNulls<ByteArray>(1)
        val (f, st) = synchronized(lock) {
            val rec = find(act, id) ?: throw IllegalStateException("anexo não encontrado")
            Pair(rec, state(act, rec.getString("Sha256"), raw))
        }
        val bytes = raw[0]
        if (st != "ok" || bytes == null) throw IllegalArgumentException(
            if (st == "ausente") "o arquivo não está mais guardado neste aparelho"
            else "o arquivo guardado não confere com o registro (corrompido)")
        return act.saveFile(f.getString("Name"), f.getString("Mime"), "",
            Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    /**
     * Rewrites the index without the record, then deletes the blob only when no remaining record
     * has the same hash. Saving first means a failed save leaves both the record and the blob in
     * place.
     */
    fun remove(act: MainActivity, id: String): JSONObject = synchronized(lock) {
        val arr = load(act); val out = JSONArray(); var hit: JSONObject? = null
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            if (it.getString("Id") == id) hit = it else out.put(it)
        }
        if (hit == null) return JSONObject().put("ok", false)
        save(act, out)
        // o blob so e apagado se nenhum outro anexo usa o mesmo hash
        val sha = hit.getString("Sha256")
        var still = false
        for (i in 0 until out.length()) if (out.getJSONObject(i).getString("Sha256") == sha) { still = true; break }
        // Errors from the delete are ignored; fileDeleted reports that no record still uses the
        // hash.
        if (!still) try { blob(act, sha).delete() } catch (_: Exception) {}
        JSONObject().put("ok", true).put("fileDeleted", !still)
    }

    // ---- PREVIEW do staged: escolher o modo SEM anexar --------------------
    // Mostra a variante original ou otimizada decodificada do PROPRIO staged.
    // Nada disto persiste.
    fun previewStaged(token: String, which: String, maxSide: Int): JSONObject {
        // Works only from memory and takes no lock. A token already used by add or discarded gives
        // "removido"; asking for "opt" when none was produced gives "sem_otimizada".
        val st = stage[token] ?: return JSONObject().put("state", "removido")
        val raw = if (which == "opt") (st.opt ?: return JSONObject().put("state", "sem_otimizada"))
                  else st.bytes
        val r = JSONObject().put("state", "ok").put("name", st.name)
            .put("mime", st.mime).put("size", raw.size)
        if (st.mime == "application/pdf") {
            val side = if (maxSide > 0) maxSide else 1400
            // An unreadable PDF reports "ilegivel" rather than "corrompido", since nothing stored
            // is involved.
            return try { pdfPageStaged(raw, 0, side, r) } catch (_: Throwable) { r.put("state", "ilegivel") }
        }
        val ob = BitmapFactory.Options(); ob.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(raw, 0, raw.size, ob)
        val target = if (maxSide > 0) maxSide else 2400
        var s = 1
        // Same power-of-two sampling and exact fit as data, but the image is always re-encoded as
        // JPEG 85, even when small.
        while (maxOf(ob.outWidth, ob.outHeight) / (s * 2) >= target) s *= 2
        val o = BitmapFactory.Options(); o.inSampleSize = s
        val dec = BitmapFactory.decodeByteArray(raw, 0, raw.size, o)
            ?: return r.put("state", "ilegivel")
        val k = minOf(1.0, target.toDouble() / maxOf(dec.width, dec.height))
        val fit = if (k < 1.0) Bitmap.createScaledBitmap(dec,
            (dec.width * k).toInt().coerceAtLeast(1), (dec.height * k).toInt().coerceAtLeast(1), true) else dec
        val bo = ByteArrayOutputStream()
        fit.compress(Bitmap.CompressFormat.JPEG, 85, bo)
        // w and h are the full dimensions from the bounds pass, not those of the preview.
        return r.put("jpeg", true).put("w", ob.outWidth).put("h", ob.outHeight)
            .put("b64", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP))
    }

    /**
     * Same rendering as pdfPage, but with no Context it writes to the java.io.tmpdir folder, and
     * the result has no "page" field.
     */
    private fun pdfPageStaged(raw: ByteArray, pageNum: Int, side: Int, r: JSONObject): JSONObject {
        // sem Context no staging: usa o tmp do proprio processo
        val tmp = File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp", "attp_${System.nanoTime()}.pdf")
        try {
            tmp.writeBytes(raw)
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { ren ->
                    val idx = pageNum.coerceIn(0, ren.pageCount - 1)
                    val bmp = ren.openPage(idx).use { p -> Ocr.renderPage(p, side) }
                    val bo = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, bo)
                    bmp.recycle()
                    return r.put("pdf", true).put("pages", ren.pageCount).put("jpeg", true)
                        .put("b64", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP))
                }
            }
        } finally { tmp.delete() }
    }

    // ---- BLOB BRUTO por Sha256, em base64 ---------------------------------
    // "ok" = presente e conferido (descifra E hash confere); "ausente" = nao tem.
    fun raw(act: MainActivity, hash: String): JSONObject = synchronized(lock) {
        // The hash must be exactly 64 lowercase hex characters, which also keeps it a plain file
        // name inside the attachments folder.
        if (!Regex("[0-9a-f]{64}").matches(hash)) throw IllegalArgumentException("hash inválido")
        val out = arrayOfNulls<ByteArray>(1)
        val st = state(act, hash, out)
        val o = JSONObject().put("state", st)
        // Size and content are included only for a verified blob.
        if (st == "ok") { val b = out[0]; if (b != null) o.put("size", b.size).put("b64", Base64.encodeToString(b, Base64.NO_WRAP)) }
        o
    }

    // Recebe bytes SEM CONFIANCA: hash confere com o anunciado, entra
    // CIFRADO com chave NOVA local e a leitura e confirmada ANTES de responder.
    fun put(act: MainActivity, hash: String, b64: String): JSONObject = synchronized(lock) {
        // The payload is stored only when its own hash matches the claimed one. A blob already
        // present that verifies is kept, and kept=true tells the caller nothing was written.
        if (!Regex("[0-9a-f]{64}").matches(hash)) throw IllegalArgumentException("hash inválido")
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw IllegalArgumentException("arquivo fora do limite (25 MB)")
        if (sha(bytes) != hash) return JSONObject().put("ok", false).put("error", "hash")
        if (state(act, hash) == "ok") return JSONObject().put("ok", true).put("kept", true) // ja tem
        // A blob that is present but "corrompido" reaches this point and is replaced by the new
        // content.
        val f = blob(act, hash)
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(seal(act, bytes))
        if (!tmp.renameTo(f)) { f.writeBytes(tmp.readBytes()); tmp.delete() }
        // confirma: descifra e reconfere o hash
        val ok = try { sha(unseal(act, f.readBytes())) == hash } catch (_: Throwable) { false }
        // A failed read-back deletes the new blob and reports "conferencia" instead of throwing.
        if (!ok) { f.delete(); return JSONObject().put("ok", false).put("error", "conferencia") }
        JSONObject().put("ok", true).put("kept", false)
    }

    // ---- merge de registros vindos de fora ---------------------------------
    // Id ja existente nao e mexido; registros novos validos entram com InBackup=true.
    fun merge(act: MainActivity, records: JSONArray): JSONObject = synchronized(lock) {
        // Adds incoming records whose Id is new, whose OwnerKind is "entry" or "tx", and whose
        // Sha256 is 64 lowercase hex; others are skipped silently. Blob presence is not checked,
        // so merged records list as "ausente" until put supplies the file.
        val arr = load(act)
        val have = HashSet<String>()
        for (i in 0 until arr.length()) have.add(arr.getJSONObject(i).getString("Id"))
        var added = 0
        for (i in 0 until records.length()) {
            val r = records.getJSONObject(i)
            val id = r.optString("Id")
            val kind = r.optString("OwnerKind"); val sha = r.optString("Sha256")
            if (id.isEmpty() || have.contains(id)) continue // repetido nao mexe
            if (kind != "entry" && kind != "tx") continue
            if (!Regex("[0-9a-f]{64}").matches(sha)) continue
            val variant = r.optString("Variant", "")
            // Either field marks the record as optimized: Variant "otimizado" sets Opt, and Opt
            // alone with no Variant yields "otimizado".
            val opt = r.optBoolean("Opt", false) || variant == "otimizado"
            arr.put(JSONObject()
                .put("Id", id).put("OwnerKind", kind).put("OwnerId", r.optString("OwnerId"))
                .put("Name", r.optString("Name", "comprovante"))
                .put("Mime", r.optString("Mime", "application/octet-stream"))
                .put("Sha256", sha).put("Size", r.optLong("Size"))
                .put("OrigSize", r.optLong("OrigSize", r.optLong("Size")))
                .put("OrigSha256", r.optString("OrigSha256", ""))
                .put("Variant", if (variant.isNotEmpty()) variant else if (opt) "otimizado" else "original")
                .put("Opt", opt)
                .put("AddedAt", r.optLong("AddedAt")).put("InBackup", true))
            // Recording the Id here also skips repeats within the same incoming batch.
            have.add(id); added++
        }
        // The index is rewritten only when something was added.
        if (added > 0) save(act, arr)
        JSONObject().put("ok", true).put("added", added)
    }

    /**
     * count is all records, files is distinct hashes, and bytes sums Size once per hash, matching
     * one blob per hash. Two records sharing a 1,000-byte file give count 2, files 1 and bytes
     * 1,000.
     */
    fun stats(act: MainActivity): JSONObject = synchronized(lock) {
        val arr = load(act); var bytes = 0L
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            if (seen.add(it.getString("Sha256"))) bytes += it.getLong("Size")
        }
        JSONObject().put("count", arr.length()).put("files", seen.size).put("bytes", bytes)
    }
}
