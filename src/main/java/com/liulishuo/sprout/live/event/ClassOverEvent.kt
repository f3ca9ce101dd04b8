package com.liulishuo.sprout.live.event

/**
 * 下课事件
 */
data class ClassOverEvent(val sessionId: String) : Event()
