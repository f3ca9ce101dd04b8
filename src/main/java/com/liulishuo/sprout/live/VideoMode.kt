/*
 * Sealed base for the inline and floating video modes passed to LiveListener.onModeChanged.
 */
package com.liulishuo.sprout.live

sealed class VideoMode
