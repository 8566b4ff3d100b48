// Stand-in for android.graphics.pdf.PdfRenderer and its Page (their native part is missing under
// Robolectric): Robolectric shadows that hand the page count, page size and rendering to PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The renderer loads the whole descriptor into PDFBox, and each Page reads its crop box and draws
 * through it.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        doc = try { Loader.loadPDF(bytes) } catch (e: InvalidPasswordException) { throw SecurityException(e.message) }
    }

    @Implementation
    fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    private fun box() = renderer.doc.getPage(index).cropBox

    @Implementation fun getWidth() = box().width.roundToInt()
    @Implementation fun getHeight() = box().height.roundToInt()

    @Implementation
    fun render(dest: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // clip, transform and mode are ignored and the page is scaled to the bitmap's width,
        // unlike Android, which applies the given transform.
        val scale = dest.width / box().width
        val img = PDFRenderer(renderer.doc).renderImage(index, scale, ImageType.ARGB)
        val w = minOf(img.width, dest.width)
        val h = minOf(img.height, dest.height)
        dest.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation fun close() {}
}
