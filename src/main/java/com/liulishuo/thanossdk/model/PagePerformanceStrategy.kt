package com.liulishuo.thanossdk.model

/**
 * Which pages PagePerformCollection times: every page, or only classes annotated with
 * PerformanceMonitor.
 */
enum class PagePerformanceStrategy {
    DEFAULT,
    ANNOTATION
}
