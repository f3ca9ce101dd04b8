/*
 * Checks whether an arbitrary object is an AndroidX Fragment and, if it is, returns its host
 * Activity. Any Throwable from the type check or the call is caught, and the result falls back to
 * false or null.
 */
package com.liulishuo.thanossdk.utils

import android.app.Activity
import androidx.fragment.app.Fragment

object FragmentUtil {
    fun isFragment(any: Any): Boolean {
        try {
            if (any is Fragment) {
                return true
            }
        } catch (e: Throwable) {
            // ignore
        }
        try {
            if (any is Fragment) {
                return true
            }
        } catch (e: Throwable) {
            // ignore
        }
        return false
    }


    fun getFragmentActivity(fragment: Any): Activity? {
        try {
            if (fragment is Fragment) {
                return fragment.activity
            }
        } catch (e: Throwable) {
            // ignore
        }
        try {
            if (fragment is Fragment) {
                return fragment.activity
            }
        } catch (e: Throwable) {
            // ignore
        }
        // Reached for input that is not a Fragment; a Fragment that is not attached to an Activity
        // returns null above.
        return null
    }
}
