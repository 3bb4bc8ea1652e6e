/*
 * Describes one paired Bluetooth device for scanPairedBluetooth: name is shown to the user, and
 * address is what connectSpp takes.
 */
package uts.sdk.modules.myPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 蓝牙设备
 */
open class BtDevice : UTSObject {
	@JsonNotNull
	open var name: String
	@JsonNotNull
	open var address: String
	constructor(name: String, address: String) : super() {
		this.name = name
		this.address = address
	}
}
