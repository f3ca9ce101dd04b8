/*
 * GuideViewHelper.toGuideType maps numeric codes to these values, defaulting to TYPE_CLASS_LIST.
 */
package com.liulishuo.sprout.homepage.home.guide

/**
 * 新手引导的 4 种类型等
 */
enum class GuideType {
    TYPE_AI_COURSE,
    TYPE_JOIN_CLASS,
    TYPE_BANNER,
    TYPE_CLASS_LIST
}
