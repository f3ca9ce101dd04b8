/*
 * Bridge argument pairing a child with phonics data from StorageJsBridge's update parameter.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.Children
import com.liulishuo.sprout.SPKeepable

data class PhonicsParameters(
    val child: Children,
    val phonics: StorageJsBridge.UpdateChildInfoParam.Phonics
) : SPKeepable
