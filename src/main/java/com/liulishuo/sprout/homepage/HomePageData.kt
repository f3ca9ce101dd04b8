package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.User

/** What the home page shows once loaded: the signed-in user and the child's current level. */
data class HomePageData(val user: User, val level: Int)
