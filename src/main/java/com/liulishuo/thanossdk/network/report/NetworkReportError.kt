package com.liulishuo.thanossdk.network.report

/**
 * Why NetworkReportHelper.makeReport refused to start a network diagnosis report.
 */
enum class NetworkReportError {
    /** Another report is still being built. */
    BUSY,

    /** The last report is less than the cooldown (30 minutes) ago. */
    TOO_FREQUENTLY
}
