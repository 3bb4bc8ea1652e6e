// Starts the module as its script host would, with Robolectric as Android (see the README).
package uts.sdk.modules.myPrinter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.print.ShadowPrintManager

/**
 * Runs as a JUnit test so that Robolectric supplies the Android classes; inputs come from -D
 * system properties, and each step prints what it got.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		// Printing needs a current Activity: with none, IndexTest expects the result message
		// 无法获取当前页面上下文.
		UTSAndroid.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val options = object : SystemPrintOptions {
			// Without -Dpdf, a temporary two-page PDF is printed, with an A4 page and then an A6
			// page.
			override var path: String = System.getProperty("pdf") ?: pdf(PDRectangle.A4, PDRectangle.A6)
			override var jobName: String? = System.getProperty("job")
		}
		val printed = runBlocking { printWithSystemByJs(options).await() }
		println("printWithSystem: ok=${printed.ok} message=${printed.message}")
		// The print panel shadow only lays out and writes the job when the main looper runs, so
		// its outcome still reads "not run" before this.
		shadowOf(Looper.getMainLooper()).idle()
		println("print panel: ${ShadowPrintManager.outcome}, pages=${ShadowPrintManager.pageCount}, output=${ShadowPrintManager.output.length()} bytes")
		if (ShadowPrintManager.outcome == "written") println("output pages: ${pageSizes(ShadowPrintManager.output)}")

		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		// -Ddevices takes comma-separated name=address pairs, and entries without '=' are dropped.
		// For example, "Label=00:11:22:33:44:55" gives name "Label"; only the address is trimmed.
		shadowOf(adapter).setBondedDevices(System.getProperty("devices", "").split(',').filter { it.contains('=') }.map {
			val device = adapter.getRemoteDevice(it.substringAfter('=').trim())
			shadowOf(device).setName(it.substringBefore('='))
			device
		}.toSet())
		for (device in scanPairedBluetoothByJs()) println("paired: ${device.name} (${device.address})")

		val bytes = UTSArray<Number>()
		// -Dbytes takes comma-separated numbers parsed as doubles, and blank entries are skipped.
		for (value in System.getProperty("bytes", "").split(',').filter { it.isNotBlank() }) bytes.push(value.trim().toDouble())
		val address = System.getProperty("address", "")
		println("connectSpp($address): ${connectSppByJs(address)}")
		// The socket is taken before writing so that its output sink can be drained afterwards;
		// the null check covers the case where no socket is held.
		val socket = sppSocket
		println("writeSpp: ${writeSppByJs(bytes)}")
		if (socket != null) {
			val sink = shadowOf(socket).outputStreamSink
			// Reads exactly as many bytes as the sink reports available.
			println("bytes at the printer: ${List(sink.available()) { sink.read() }.joinToString(",")}")
		}
		disconnectSppByJs()
		// IndexTest expects this write to report false once the socket is closed.
		println("writeSpp after disconnect: ${writeSppByJs(bytes)}")
	}
}

// PDFs made and read with PDFBox, for the example (with no -Dpdf) and the tests.
fun pdf(vararg sizes: PDRectangle): String = File.createTempFile("label", ".pdf").also { file ->
	PDDocument().use { document -> sizes.forEach { document.addPage(PDPage(it)) }; document.save(file) }
}.path

/**
 * Gives each page as width x height in points. For example, an A4 page that went through the print
 * path reads "595.0x841.0".
 */
fun pageSizes(file: File) = Loader.loadPDF(file).use { document -> document.pages.map { "${it.mediaBox.width}x${it.mediaBox.height}" } }
