/*
 * A cancellable single-step API that takes an input and an Android Context.
 */
package com.liulishuo.russell.api.generic

import android.content.Context

interface GenericApi1<A> : com.liulishuo.russell.api.generic.GenericApi0 {
    fun step1(input: A, android: Context)
}
