/*
 * Fixed set of user categories, declared as plain enum constants.
 */
package com.liulishuo.sprout

enum class UserType {
  Free,
  AixAndPhonics,
  Aix,
  Phonics,
  AixOrPhonics,
  AixTrial,
}
