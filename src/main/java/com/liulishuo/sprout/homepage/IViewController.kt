/*
 * Contract for a controller that builds its view, refreshes it and handles being detached.
 */
package com.liulishuo.sprout.homepage

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface IViewController {

    fun onDetach()

    fun refresh()

    fun createView(context: Context, parent: ViewGroup?): View
}
