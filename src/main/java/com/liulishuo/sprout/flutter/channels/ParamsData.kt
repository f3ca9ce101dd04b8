/*
 * Request payload holding the image path that the save bridge checks and stores.
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.sprout.SPKeepable

data class ParamsData(val filePath: String): SPKeepable
