package br.blog.lminformatica.btccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Leitor de nota: OCR no aparelho com o ML Kit Text Recognition.
 */
object Ocr {

    private const val MAX_BYTES = 25L * 1024 * 1024   // arquivo de entrada
    private const val MAX_PDF_PAGES = 6
    private const val MAX_SIDE = 2400                  // lado máximo p/ OCR

    /** Cancelamento cooperativo: o próximo checkpoint aborta a leitura. */
    @Volatile var cancelled = false

    /**
     * Seleção → filtros → OCR (cancelado → {ok:false, cancel:true}).
     * `progress` dá (atual, total) por imagem; `step` dá (atual, total, fase)
     * a cada etapa (fase 0..2).
     * Rodar em thread de fundo: o ML Kit é esperado de forma síncrona (await).
     */
    fun read(
        act: MainActivity,
        progress: (Int, Int) -> Unit,
        step: (Int, Int, Int) -> Unit = { _, _, _ -> }
    ): JSONObject {
        // Reset first so an earlier cancel does not abort this batch.
        cancelled = false
        val uris = act.pickImages()
        // An empty selection is reported the same way as a cancel.
        if (uris.isEmpty()) return JSONObject().put("ok", false).put("cancel", true)
        // limpa o estágio de anexos antes do novo lote
        Anexos.clearStage()
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val items = JSONArray()
        try {
            uris.forEachIndexed { i, uri ->
                if (cancelled) return JSONObject().put("ok", false).put("cancel", true)
                progress(i + 1, uris.size)
                val it = JSONObject().put("name", name(act, uri))
                try {
                    step(i + 1, uris.size, 0)
                    // size() returns 0 when the provider reports no size, so this early check can
                    // pass; the check after reading always applies.
                    if (size(act, uri) > MAX_BYTES) {
                        throw IllegalArgumentException("Arquivo grande demais (máximo 25 MB).")
                    }
                    val nm = it.getString("name").lowercase()
                    // With an empty name, PDF detection rests on the MIME type alone.
                    val isPdf = nm.endsWith(".pdf") || act.contentResolver.getType(uri) == "application/pdf"
                    val raw = act.contentResolver.openInputStream(uri)?.use { s -> s.readBytes() }
                    if (raw == null || raw.isEmpty()) throw IllegalArgumentException("Arquivo vazio ou ilegível.")
                    if (raw.size > MAX_BYTES) throw IllegalArgumentException("Arquivo grande demais (máximo 25 MB).")

                    step(i + 1, uris.size, 1)
                    val pages: List<Bitmap> = if (isPdf) {
                        renderPdf(act, raw, it)   // Pdf* lança SecurityException se protegido por senha
                    } else {
                        listOf(decode(raw)
                            ?: throw IllegalStateException("Não consegui abrir essa imagem (formato inválido)."))
                    }
                    // On cancel the pages never reach OCR, so they are recycled here.
                    if (cancelled) { pages.forEach { p -> p.recycle() }; return JSONObject().put("ok", false).put("cancel", true) }
                    // imagens pequenas demais são recusadas antes do OCR
                    pages.forEach { p ->
                        if (p.width < 200 || p.height < 150)
                            throw IllegalArgumentException("Imagem muito pequena para ler.")
                    }
                    step(i + 1, uris.size, 2)
                    val sb = StringBuilder()
                    pages.forEach { bmp ->
                        sb.append(Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0))).text).append('\n')
                        // Each page is freed right after its text is taken, so only the remaining
                        // pages stay in memory.
                        bmp.recycle()
                    }
                    it.put("text", sb.toString().trim())

                    // o original vai ao estágio de anexos só em lotes de até 12 arquivos
                    if (uris.size <= 12) {
                        val sf = Anexos.stage(it.getString("name"), raw)
                        // Merges the staged-file fields into this item.
                        sf.keys().forEach { k -> it.put(k, sf.get(k)) }
                    }
                } catch (e: Throwable) {   // falha isolada; inclui Error (OOM de bitmap grande)
                    it.put("error", e.message ?: "falha ao ler")
                }
                items.put(it)
            }
            return JSONObject().put("ok", true).put("items", items)
        } finally {
            recognizer.close()
        }
    }

    fun name(act: MainActivity, uri: Uri): String = try {
        act.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else ""
        } ?: ""
    } catch (e: Exception) { "" }

    private fun size(act: MainActivity, uri: Uri): Long = try {
        act.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
        } ?: 0L
    } catch (e: Exception) { 0L }

    /** decodifica com subamostragem (não estoura memória e limita o lado para o OCR) */
    fun decode(raw: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        // A non-positive width means the bytes are not a decodable image; the caller turns null
        // into a readable error.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        val biggest = max(bounds.outWidth, bounds.outHeight)
        // Doubles the power-of-two sample until the longer side fits MAX_SIDE; e.g. 6000 px gives
        // 6000/2 = 3000, then 6000/4 = 1500, so sample = 4.
        while (biggest / sample > MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
    }

    /**
     * Renderiza até MAX_PDF_PAGES páginas do PDF. Grava o arquivo no cache
     * (o PdfRenderer precisa de um descritor de arquivo). PDF protegido por
     * senha gera SecurityException, convertida em erro legível.
     */
    private fun renderPdf(act: MainActivity, raw: ByteArray, it: JSONObject): List<Bitmap> {
        // nanoTime keeps temporary names distinct between calls.
        val tmp = File(act.cacheDir, "ocr_${System.nanoTime()}.pdf")
        try {
            tmp.writeBytes(raw)
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { r ->
                    if (r.pageCount <= 0) throw IllegalArgumentException("O PDF não tem páginas.")
                    // Only the first MAX_PDF_PAGES are rendered, but "pages" stores the full
                    // count, so the caller can see pages were skipped.
                    val n = min(r.pageCount, MAX_PDF_PAGES)
                    it.put("pages", r.pageCount)
                    val out = ArrayList<Bitmap>()
                    for (p in 0 until n) {
                        // Each page is closed before the next opens, since PdfRenderer allows one
                        // open page at a time.
                        r.openPage(p).use { pg -> out.add(renderPage(pg, 1800)) }
                    }
                    return out
                }
            }
        } catch (e: SecurityException) {
            throw IllegalStateException("PDF protegido por senha: não consigo ler.")
        } finally {
            tmp.delete()   // finally: cobre também o caminho protegido por senha
        }
    }

    /** renderiza uma folha com o lado maior igual a `side` */
    fun renderPage(pg: PdfRenderer.Page, side: Int): Bitmap {
        // Scales the longer side to `side`; e.g. a 612x792 page at 1800 gives 1390x1800.
        val scale = side.toDouble() / max(pg.width, pg.height)
        val bmp = Bitmap.createBitmap(
            (pg.width * scale).toInt().coerceAtLeast(1),
            (pg.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        Canvas(bmp).drawColor(Color.WHITE)   // o bitmap começa transparente; fundo branco p/ o texto
        pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        return bmp
    }
}
