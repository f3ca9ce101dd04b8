/*
 * Whose video a video mode refers to: all users, the teacher or the student.
 */
package com.liulishuo.sprout.live

enum class UserType {
  All,
  Teacher,
  Student
}
