/*
 * Shared constants: connection status codes 1000 through 1007, a message-size cap of 100 * 1024 *
 * 1024 = 104,857,600 bytes, log type codes 2000 and 2001, and the Sec-WebSocket-Key header name.
 */
package com.liulishuo.thanossdk.model

object ThanosConstant {
    // 连接状态
    const val statusIdle = 1000
    const val statusConnecting = 1001
    const val statusConnected = 1002
    const val statusClosing = 1003
    const val statusClosed = 1004
    const val statusFailed = 1005
    const val statusTimeout = 1006
    const val statusCanceled = 1007

    // 最大消息长度限制 100M
    const val maxMessageSize = 100 * 1024 * 1024

    // 日志默认类型
    const val defaultLogType = 2000

    // 错误日志类型
    const val errorLogType = 2001

    // WebSocket 握手相关常量
    const val secWebSocketKeyHeader = "Sec-WebSocket-Key"
}
