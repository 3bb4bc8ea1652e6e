/*
 * Tests the module's script entry points for system printing, paired-device listing and the SPP
 * connect, write and disconnect calls, plus PdfFilePrintAdapter directly, all under Robolectric
 * with the print and PDF shadows. Before each test, setUp installs a live Activity and switches
 * Bluetooth on. After each test, tearDown disconnects, so a socket opened in one test is not left
 * open for the next. Print outcomes are read only after the main looper is idled, because the
 * print panel shadow does its layout and write there.
 */
package uts.sdk.modules.myPrinter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import stubs.print.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class IndexTest {
	/**
	 * A well-formed MAC address, used as the only bonded device. Contrast the bare "printer"
	 * string, which connect rejects.
	 */
	private val printer = "00:11:22:33:44:55"

	private fun print(path: String) = runBlocking {
		printWithSystemByJs(object : SystemPrintOptions {
			override var path = path
			override var jobName: String? = null
		}).await()
	}

	/**
	 * Replaces the bonded set with this one device under the given name, then returns what the
	 * module's scan lists.
	 */
	private fun pair(name: String?): List<BtDevice> {
		val adapter = BluetoothAdapter.getDefaultAdapter()
		val device = adapter.getRemoteDevice(printer)
		shadowOf(device).setName(name)
		shadowOf(adapter).setBondedDevices(setOf(device))
		return scanPairedBluetoothByJs()
	}

	private fun bytes(vararg values: Number) = UTSArray<Number>().apply { values.forEach { push(it) } }

	@Before
	fun setUp() {
		UTSAndroid.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
	}

	@After
	fun tearDown() = disconnectSppByJs()

	@Test
	fun printHandsPdfToPrintPanel() {
		val result = print(pdf(PDRectangle.A4, PDRectangle.A6))
		assertTrue(result.ok)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(2 to "written", ShadowPrintManager.pageCount to ShadowPrintManager.outcome)
		// Page sizes pass through ints in the PDF shadows. So A4's 595.28 by 841.89 points come
		// back as 595.0x841.0, and A6's 297.64 by 419.53 come back as 297.0x419.0.
		assertEquals(listOf("595.0x841.0", "297.0x419.0"), pageSizes(ShadowPrintManager.output))
	}

	@Test
	fun printFailsWithoutActivityOrFile() {
		// Runs while the Activity is still set, so this failure comes from the missing file alone.
		assertEquals("打印文件不存在", print("/missing.pdf").message)
		UTSAndroid.currentActivity = null
		val result = print(pdf())
		assertEquals(false to "无法获取当前页面上下文", result.ok to result.message)
		shadowOf(Looper.getMainLooper()).idle()
		// The outcome is still "not run" after idling, which shows that nothing was handed to the
		// print panel.
		assertEquals("not run", ShadowPrintManager.outcome)
	}

	@Test
	fun listsPairedDevicesUnderNameOrAddress() {
		// A null name falls back to the address, and so does an empty name on the next line:
		// "Printer" gives "Printer", and null or "" give 00:11:22:33:44:55.
		assertEquals(listOf("Printer", printer), pair("Printer").map { it.name } + pair(null).map { it.name })
		assertEquals(printer, pair("").single().name)
	}

	@Test
	fun connectOpensSocket() {
		assertTrue(connectSppByJs(printer))
		assertTrue(sppSocket!!.isConnected)
	}

	@Test
	fun writeSendsLowBitsOfEachValue() {
		connectSppByJs(printer)
		// Only the low 8 bits of each value's integer part reach the printer: 27 stays 27, 255
		// stays 255, -1 becomes 255, 72.9 becomes 72 and 256 becomes 0.
		assertTrue(writeSppByJs(bytes(27, 255, -1, 72.9, 256)))
		val sink = shadowOf(sppSocket).outputStreamSink
		assertEquals(listOf(27, 255, 255, 72, 0), List(sink.available()) { sink.read() })
	}

	@Test
	fun disconnectClosesSocket() {
		connectSppByJs(printer)
		val socket = sppSocket!!
		disconnectSppByJs()
		// Checks both that the socket is closed and that a later write reports false.
		assertFalse(socket.isConnected || writeSppByJs(bytes(1)))
	}

	@Test
	fun bluetoothOffAbsentOrBadAddressFails() {
		// A malformed address fails even with Bluetooth on. Switching the adapter off then empties
		// the scan and fails the connect, and an unsupported adapter also gives an empty list.
		assertFalse(connectSppByJs("printer"))
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
		assertEquals(0, pair("Printer").size)
		assertFalse(connectSppByJs(printer))
		ShadowBluetoothAdapter.setIsBluetoothSupported(false)
		assertEquals(0, scanPairedBluetoothByJs().size)
	}

	@Test
	fun adapterReportsCancelFailureAndPages() {
		val reported = mutableListOf<Any>()
		// The signal is cancelled before use, so the first call of each pair below sees a
		// cancelled signal and the second call gets null.
		val signal = CancellationSignal().apply { cancel() }
		val layout = object : PrintDocumentAdapter.LayoutResultCallback() {
			override fun onLayoutCancelled() { reported += "layout" }
			override fun onLayoutFailed(error: CharSequence?) { reported += "failed" }
		}
		// The cancelled layout reports onLayoutCancelled. The uncancelled layout of a missing file
		// reports onLayoutFailed.
		for (cancel in listOf(signal, null)) PdfFilePrintAdapter("/missing.pdf").onLayout(null, PrintAttributes.Builder().build(), cancel, layout, null)
		val destination = ParcelFileDescriptor.open(ShadowPrintManager.output, ParcelFileDescriptor.MODE_WRITE_ONLY)
		val write = object : PrintDocumentAdapter.WriteResultCallback() {
			override fun onWriteCancelled() { reported += "write" }
			override fun onWriteFinished(pages: Array<PageRange>) { reported += pages.single() }
		}
		// The cancelled write reports onWriteCancelled. The uncancelled write finishes reporting
		// ALL_PAGES, although only PageRange(1, 1) was requested, as the assertion expects.
		for (cancel in listOf(signal, null)) PdfFilePrintAdapter(pdf(PDRectangle.A4, PDRectangle.A6)).onWrite(arrayOf(PageRange(1, 1)), destination, cancel, write)
		assertEquals(listOf("layout", "failed", "write", PageRange.ALL_PAGES), reported)
	}
}
