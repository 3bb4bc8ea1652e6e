/*
 * Exposes two printing paths to script callers. One hands a local PDF to the Android print
 * framework through PdfFilePrintAdapter. The other sends raw bytes to a paired Bluetooth device
 * over an RFCOMM socket. The Bluetooth path shares one socket and its stream in top-level vars:
 * connectSpp fills them, writeSpp uses them and disconnectSpp clears them, so writes return true
 * only after a successful connect. The ByJs functions only forward to these.
 */
package uts.sdk.modules.myPrinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.print.PrintManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.toDeferred
import java.io.File
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Deferred

val SPP_UUID: String = "00001101-0000-1000-8000-00805F9B34FB"

fun printWithSystem(options: SystemPrintOptions): UTSPromise<SystemPrintResult> {
	// The promise never uses reject. A missing activity or file resolves with ok=false, and
	// ok=true means only that the print panel was requested.
	return UTSPromise<SystemPrintResult>(fun(
		resolve: (SystemPrintResult) -> Unit,
		reject
	) {
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			resolve(SystemPrintResult(false, "无法获取当前页面上下文"))
			return
		}
		val file = File(options.path)
		if (!file.exists()) {
			resolve(SystemPrintResult(false, "打印文件不存在"))
			return
		}
		val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
		printManager.print(
			options.jobName ?: "MyPrinter",
			PdfFilePrintAdapter(options.path),
			null
		)
		// Resolves as soon as print() returns, before the adapter reads the PDF, so errors in
		// onLayout or onWrite are not reported here.
		resolve(SystemPrintResult(true, "已唤起系统打印面板"))
	})
}

/**
 * 返回已配对的蓝牙设备列表
 */
fun scanPairedBluetooth(): UTSArray<BtDevice> {
	val adapter = BluetoothAdapter.getDefaultAdapter()
	val result = UTSArray<BtDevice>()
	if (adapter == null || !adapter.isEnabled()) return result
	val bonded = adapter.getBondedDevices()
	if (bonded != null) {
		val iterator = bonded.iterator()
		while (iterator.hasNext()) {
			val device = iterator.next()
			var name = device.getName()
			// Falls back to the address when the name is null or empty, so every entry has a
			// display name.
			if (name == null || name.length == 0) name = device.getAddress()
			result.push(BtDevice(name = name!!, address = device.getAddress()))
		}
	}
	return result
}

var sppSocket: BluetoothSocket? = null
var sppOutput: OutputStream? = null

/**
 * 连接蓝牙SPP通道
 */
fun connectSpp(address: String): Boolean {
	try {
		// Closing any earlier connection first keeps at most one socket in the shared vars.
		disconnectSpp()
		val adapter = BluetoothAdapter.getDefaultAdapter()
		if (adapter == null || !adapter.isEnabled()) return false
		val device = adapter.getRemoteDevice(address)
		// Discovery is cancelled before connecting, since an ongoing scan slows down RFCOMM
		// connects.
		adapter.cancelDiscovery()
		val socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID))
		try { socket.connect() } catch (e: Throwable) { socket.close(); throw e }
		// The shared vars are set only after connect succeeds, so on failure they stay null from
		// the disconnect above.
		sppSocket = socket
		sppOutput = socket.getOutputStream()
		return true
	} catch (e: Throwable) {
		// Any failure gives false, including a malformed address rejected by getRemoteDevice or a
		// failed connect.
		return false
	}
}

/**
 * 写入原始字节命令
 */
fun writeSpp(bytes: UTSArray<Number>): Boolean {
	try {
		val output = sppOutput ?: return false
		var i = 0
		while (i < bytes.length) {
			// write(Int) sends only the low 8 bits, so 255 and -1 both send 0xFF, and a fractional
			// value is truncated by toInt first.
			output.write(bytes[i].toInt())
			i++
		}
		output.flush()
		return true
	} catch (e: Throwable) {
		// A failed write keeps the connection in the shared vars, so callers must call
		// disconnectSpp themselves.
		return false
	}
}

/**
 * 断开蓝牙SPP通道
 */
fun disconnectSpp() {
	// Each close has its own try so a failing stream close still lets the socket close; both vars
	// are nulled regardless.
	try {
		sppOutput?.close()
	} catch (e: Throwable) { }
	try {
		sppSocket?.close()
	} catch (e: Throwable) { }
	sppOutput = null
	sppSocket = null
}

suspend fun printWithSystemByJs(options: SystemPrintOptions): Deferred<SystemPrintResult> {
	return printWithSystem(options).toDeferred()
}

fun scanPairedBluetoothByJs(): UTSArray<BtDevice> {
	return scanPairedBluetooth()
}

fun connectSppByJs(address: String): Boolean {
	return connectSpp(address)
}

fun writeSppByJs(bytes: UTSArray<Number>): Boolean {
	return writeSpp(bytes)
}

fun disconnectSppByJs() {
	disconnectSpp()
}
