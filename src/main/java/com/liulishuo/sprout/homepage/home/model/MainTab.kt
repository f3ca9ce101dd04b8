/*
 * Enum constants are singletons, so each mutable hasDialogActive flag is shared and starts false.
 */
package com.liulishuo.sprout.homepage.home.model

/**
 * 具备弹窗出现条件的 tab 类型集合
 */
enum class MainTab(var hasDialogActive: Boolean) {
    STUDY_TAB(false),
    COURSE_TAB(false),
    DISCOVER_TAB(false),
    PARENT_CENTER(false),
}
