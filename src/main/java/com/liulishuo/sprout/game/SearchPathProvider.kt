/*
 * Supplies course, patch asset, theme asset and user data directories.
 */
package com.liulishuo.sprout.game

interface SearchPathProvider {
  fun getCourseDir(): String
  fun getPatchAssetsDir(): String
  fun getThemeAssetsDir(): String
  fun getUserDataDir(): String
}
