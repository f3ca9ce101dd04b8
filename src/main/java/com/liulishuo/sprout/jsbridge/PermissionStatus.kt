package com.liulishuo.sprout.jsbridge

/**
 * Outcome of an [ICheckPermission] check. Pages and Flutter receive the [ordinal], so the order of
 * the entries is the wire format: 0 granted, 1 refused, 2 the user gave up at the settings prompt,
 * 3 not determinable.
 */
enum class PermissionStatus {
    Grant,
    Reject,
    Ignore,
    UnDefine
}
