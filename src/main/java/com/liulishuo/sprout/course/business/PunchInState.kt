/*
 * Three punch-in states; requestCourseData sets Ready or Finish from near-expiry, otherwise
 * Disable.
 */
package com.liulishuo.sprout.course.business

enum class PunchInState {
    Disable,
    Ready,
    Finish
}
