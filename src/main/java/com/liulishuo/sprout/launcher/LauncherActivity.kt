package com.liulishuo.sprout.launcher

/**
 * Keep these codes distinct from any other request code handled by the same activity.
 */
const val REQUEST_CODE_WECHAT = 1001

const val REQUEST_CODE_PHONE = 1002

const val STATE_INITIAL = 1

const val STATE_SECOND = 2

const val STATE_THIRD = 3
