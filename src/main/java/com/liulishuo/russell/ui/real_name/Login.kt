package com.liulishuo.russell.ui.real_name

/**
 * The login screens of the library as one unit: the app hands it its AuthEnv
 * ([com.liulishuo.russell.ui.setAuthEnv]) and registers its one-tap pages on it.
 */
object Login
