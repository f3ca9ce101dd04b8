package com.liulishuo.sprout.homepage.home.model

enum class HomePageNavigationType(
    val value: String
) {
    STUDY("sprout://native/study"),
    COURSE("sprout://native/course"),
    /**
     * DISCOVER maps to "discovery", so constant names and URI paths differ.
     */
    DISCOVER("sprout://native/discovery"),
    PARENTCENTER("sprout://native/parentCenter")
}
