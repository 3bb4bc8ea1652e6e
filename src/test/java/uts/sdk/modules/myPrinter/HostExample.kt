/*
 * Starts the module in its host: this does the script host's part, with Robolectric standing in
 * for Android, and prints what each ...ByJs call returns. See the README for its command.
 */
package uts.sdk.modules.myPrinter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.print.ShadowPrintManager

@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		UTSAndroid.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val options = object : SystemPrintOptions {
			override var path: String = System.getProperty("pdf", "")
			override var jobName: String? = System.getProperty("job")
		}
		val printed = runBlocking { printWithSystemByJs(options).await() }
		println("printWithSystem: ok=${printed.ok} message=${printed.message}")
		try {
			shadowOf(Looper.getMainLooper()).idle()
		} catch (e: Throwable) {
			println("print panel: the adapter threw $e")
		}
		println("print panel: ${ShadowPrintManager.outcome}, pages=${ShadowPrintManager.pageCount}, output=${ShadowPrintManager.output.length()} bytes")

		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		shadowOf(adapter).setBondedDevices(System.getProperty("devices", "").split(',').filter { it.contains('=') }.map {
			val device = adapter.getRemoteDevice(it.substringAfter('=').trim())
			shadowOf(device).setName(it.substringBefore('='))
			device
		}.toSet())
		for (device in scanPairedBluetoothByJs()) println("paired: ${device.name} (${device.address})")

		val bytes = UTSArray<Number>()
		for (value in System.getProperty("bytes", "").split(',').filter { it.isNotBlank() }) bytes.push(value.trim().toDouble())
		println("writeSpp before connect: ${writeSppByJs(bytes)}")
		val address = System.getProperty("address", "")
		println("connectSpp($address): ${connectSppByJs(address)}")
		val socket = sppSocket
		println("writeSpp: ${writeSppByJs(bytes)}")
		if (socket != null) {
			val sink = shadowOf(socket).outputStreamSink
			val received = ByteArray(sink.available())
			sink.read(received)
			println("bytes at the printer: ${received.joinToString(",") { (it.toInt() and 0xFF).toString() }}")
		}
		disconnectSppByJs()
		println("writeSpp after disconnect: ${writeSppByJs(bytes)}")
	}
}
