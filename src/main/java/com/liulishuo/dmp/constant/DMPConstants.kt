/*
 * Holds the SDK version string in a singleton object.
 */
package com.liulishuo.dmp.constant

object DMPConstants {
    val SDK_VERSION ="1.0.1"
}
