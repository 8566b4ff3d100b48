// Stand-in for ML Kit's text recognition (not served by any registry here): the recognizer hands
// the work to Debian's tesseract (packages tesseract-ocr and tesseract-ocr-por).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream

/**
 * Each process call runs tesseract on a temporary PNG of the bitmap and ignores rotationDegrees,
 * which ML Kit's on-device recognizer applies.
 */
class Text(val text: String)

interface TextRecognizer : AutoCloseable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer()
}

private class TesseractRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> = Task.run {
        val png = File.createTempFile("ocr", ".png")
        try {
            FileOutputStream(png).use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", "por+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            val code = p.waitFor()
            if (code != 0) throw IllegalStateException("tesseract terminou com código $code")
            Text(out.trim())
        } finally { png.delete() }
    }

    override fun close() {}
}
