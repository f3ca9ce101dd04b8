package com.liulishuo.sprout.jsbridge

interface ILog {
	/**
	 * webview日志打印工具，触发android logcat debug方法
	 */
	fun d(msg:String)
	/**
	 * webview日志打印工具，触发android logcat warn方法
	 */
	fun w(msg:String)
	/**
	 * webview日志打印工具，触发android logcat verbose方法
	 */
	fun v(msg:String)
	/**
	 * webview日志打印工具，触发android logcat error方法
	 */
	fun e(msg:String)
	/**
	 * webview日志打印工具，触发android logcat info方法
	 */
	fun i(msg:String)

}
