package uts.sdk.modules.myPrinter

/**
 * 选项
 */
interface SystemPrintOptions {
	/** 本地 PDF 路径 */
	var path: String
	/** 打印任务名称 */
	var jobName: String?
}
