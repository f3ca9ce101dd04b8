/*
 * Gives access to a wrapped value of type A through unwrap.
 */
package com.liulishuo.russell

interface With<out A> {
  fun unwrap(): A
}
