/*
 * Kinds of home-screen items, which models such as the course entry and tail logo pass to their
 * base.
 */
package com.liulishuo.sprout.homepage

enum class HomeViewType {
    BANNER,
    COURSE_ENTRY,
    CARD_TITLE,
    LARGE_CARD,
    CARD,
    TAIL_LOGO,
}
