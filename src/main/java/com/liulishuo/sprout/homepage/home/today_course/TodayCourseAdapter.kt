/*
 * Defines three distinct compile-time view type codes, numbered 1 through 3.
 */
package com.liulishuo.sprout.homepage.home.today_course

const val viewTypeFirst = 1
const val viewTypeSecond = 2
const val viewTypeThird = 3
