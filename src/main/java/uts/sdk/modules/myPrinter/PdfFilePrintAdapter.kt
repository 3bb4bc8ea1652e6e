/*
 * Gives the print framework a rasterized copy of a local PDF. onLayout opens the file only to
 * count its pages and report them. onWrite renders each page to a bitmap with PdfRenderer, draws
 * it on a same-size page of a new PdfDocument, and streams that document to the destination. Both
 * methods reopen the file from filePath, and no state is kept between calls.
 */
package uts.sdk.modules.myPrinter

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/**
 * 将 PDF 文件逐页渲染为位图后重新生成文档，交给系统打印框架
 */
open class PdfFilePrintAdapter(private var filePath: String): PrintDocumentAdapter() {
	override fun onLayout(
		oldAttributes: PrintAttributes?,
		newAttributes: PrintAttributes,
		cancellationSignal: CancellationSignal?,
		callback: LayoutResultCallback,
		extras: Bundle?
	) {
		// Cancellation is checked only here, before the file is opened.
		if (cancellationSignal?.isCanceled() == true) {
			callback.onLayoutCancelled()
			return
		}
		val file = File(filePath)
		var pfd: ParcelFileDescriptor? = null
		try {
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
			val renderer = PdfRenderer(pfd)
			val pageCount = renderer.getPageCount()
			renderer.close()
			pfd.close()
			val info = PrintDocumentInfo.Builder(file.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build()
			// The second argument tells the framework whether layout changed: true on the first
			// layout, when oldAttributes is null, or when the attributes differ.
			callback.onLayoutFinished(info, oldAttributes == null || !oldAttributes.equals(newAttributes))
		} catch (e: Exception) {
			pfd?.close()
			callback.onLayoutFailed(e.message)
		}
	}

	override fun onWrite(
		pages: Array<PageRange>,
		destination: ParcelFileDescriptor,
		cancellationSignal: CancellationSignal?,
		callback: WriteResultCallback
	) {
		val pfd = ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
		val renderer = PdfRenderer(pfd)
		val output = PdfDocument()
		val pageCount = renderer.getPageCount()
		// Every page is rendered, whatever ranges pages asks for.
		for (i in 0 until pageCount) {
			// Checked before each page; on cancel all three resources are closed and nothing is
			// written to the destination.
			if (cancellationSignal?.isCanceled() == true) {
				renderer.close()
				pfd.close()
				output.close()
				callback.onWriteCancelled()
				return
			}
			val page = renderer.openPage(i)
			// The bitmap takes the page size in points at one pixel per point, so a 595x842 page
			// gives a 595x842 bitmap and output page.
			val bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
			page.close()
			// PdfDocument page numbers are 1-based, hence i + 1.
			val info = PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i + 1).create()
			val docPage = output.startPage(info)
			docPage.getCanvas().drawBitmap(bitmap, null, Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null)
			output.finishPage(docPage)
			// Freeing each bitmap after drawing keeps only one page's pixels in memory at a time.
			bitmap.recycle()
		}
		renderer.close()
		pfd.close()
		// The whole new document stays in memory until here and is written only after all pages
		// are done.
		val out = FileOutputStream(destination.getFileDescriptor())
		output.writeTo(out)
		output.close()
		out.close()
		callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
	}
}
