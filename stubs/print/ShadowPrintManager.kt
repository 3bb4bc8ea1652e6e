// Stand-in for the Android print panel under Robolectric: when the main looper runs, lays out the
// adapter that PrintManager.print is handed and writes it into a file.
package stubs.print

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(PrintManager::class)
class ShadowPrintManager {
	@Implementation
	fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
		Handler(Looper.getMainLooper()).post {
			documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
				override fun onLayoutFailed(error: CharSequence?) { outcome = "layout failed: $error" }

				override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
					pageCount = info.pageCount
					val destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
					documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
						override fun onWriteFinished(pages: Array<PageRange>) { outcome = "written" }
					})
					destination.close()
				}
			}, Bundle())
		}
		// Returns null here, whereas PrintManager.print returns the PrintJob it starts.
		return null
	}

	companion object {
		var pageCount = -1
		var outcome = "not run"
		val output: File = File.createTempFile("print", ".pdf")

		@Resetter
		@JvmStatic
		fun reset() {
			pageCount = -1
			outcome = "not run"
		}
	}
}
