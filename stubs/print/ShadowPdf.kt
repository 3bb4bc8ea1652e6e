// Stand-ins for Android's PDF renderer and writer under Robolectric: shadows of PdfRenderer's
// engine (PdfProcessor) and of PdfDocument that read and write page sizes with Apache PDFBox.
package stubs.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.OutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
	private var document = PDDocument()

	@Implementation
	fun create(input: ParcelFileDescriptor, params: LoadParams?) {
		document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes())
	}

	@Implementation
	fun getNumPages(): Int = document.numberOfPages

	@Implementation
	fun getPageWidth(index: Int): Int = document.getPage(index).mediaBox.width.toInt()

	@Implementation
	fun getPageHeight(index: Int): Int = document.getPage(index).mediaBox.height.toInt()

	@Implementation
	fun retainPage(index: Int) {}

	@Implementation
	fun releasePage(index: Int) {}

	/**
	 * Draws nothing into the bitmap, unlike PdfRenderer, which renders the page there.
	 */
	@Implementation
	fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams, forPrint: Boolean) {}

	@Implementation
	fun ensurePdfDestroyed() = document.close()
}

@Implements(PdfDocument::class)
class ShadowPdfDocument {
	private val pages = mutableListOf<PdfDocument.PageInfo>()

	@Implementation
	fun nativeCreateDocument() = 1L

	@Implementation
	fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
		return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java, from(Canvas::class.java, Canvas()), from(PdfDocument.PageInfo::class.java, info))
	}

	@Implementation
	fun finishPage(page: PdfDocument.Page) {
		pages += page.info
	}

	/**
	 * Writes only blank pages of the finished page sizes, whereas a real PdfDocument also writes
	 * what was drawn on each page's canvas.
	 */
	@Implementation
	fun writeTo(out: OutputStream) = PDDocument().use { document ->
		for (info in pages) document.addPage(PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())))
		document.save(out)
	}
}
