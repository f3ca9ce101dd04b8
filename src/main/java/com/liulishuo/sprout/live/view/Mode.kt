/*
 * Declares a sealed base type with no members of its own.
 */
package com.liulishuo.sprout.live.view

sealed class Mode
