/*
 * A single hook a view implements to show or hide loading.
 */
package com.liulishuo.sprout.base

interface BaseViewFunction {
    fun setLoading(isLoading: Boolean)
}
