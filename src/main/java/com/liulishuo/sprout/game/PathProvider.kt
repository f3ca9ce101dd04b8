/*
 * Implements SearchPathProvider by calling the matching supplied function on every request, so
 * directories are computed at call time, not fixed at construction.
 */
package com.liulishuo.sprout.game

class PathProvider(
  private val courseDir: () -> String,
  private val patchAssetsDir: () -> String,
  private val themeAssetsDir: () -> String,
  private val userDataDir: () -> String
) :
  SearchPathProvider {
  override fun getCourseDir() = courseDir()

  override fun getPatchAssetsDir() = patchAssetsDir()

  override fun getThemeAssetsDir() = themeAssetsDir()

  override fun getUserDataDir() = userDataDir()
}
