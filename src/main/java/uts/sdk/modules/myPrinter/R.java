package uts.sdk.modules.myPrinter;

public final class R {
	private R() {}
}
