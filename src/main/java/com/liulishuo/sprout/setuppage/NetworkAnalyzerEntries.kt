package com.liulishuo.sprout.setuppage

// The entry points by which the app's "network trouble? diagnose" links start the network report
// (CommonLoadView, TodayCourseFragment): they all lead to NetworkAnalyzer.requestReport.

/** What a diagnosis started from a page reports to: loading, then the finished report. */
class AnalyzeConfig(val listener: NetworkAnalyzer.GetReportListener)

/** The app's usual diagnosis: a toast while it runs, then the report shared as text. */
fun defaultAnalyzeConfig(): AnalyzeConfig = AnalyzeConfig(reportListener)

/** The listener that shares the finished report ([reportListener]). */
fun getReportListener(): NetworkAnalyzer.GetReportListener = reportListener
