/*
 * Carries an x and y coordinate pair as Double values.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.jsonparse.StrictKeeppable

data class PositionParams(val x: Double, val y: Double): StrictKeeppable
