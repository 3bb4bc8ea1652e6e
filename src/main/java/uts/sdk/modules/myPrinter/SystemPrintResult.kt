/*
 * Carries printWithSystem's outcome: ok tells whether the print panel was requested, and message
 * gives the reason text.
 */
package uts.sdk.modules.myPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 结果
 */
open class SystemPrintResult : UTSObject {
	@JsonNotNull
	open var ok: Boolean
	@JsonNotNull
	open var message: String
	constructor(ok: Boolean = false, message: String) : super() {
		this.ok = ok
		this.message = message
	}
}
