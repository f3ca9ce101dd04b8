/*
 * Holds one named order and is Serializable, so an OrderModel holding it can serialize too.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable
import java.io.Serializable

data class OrderItem(
    val name: String
) : SPKeepable, Serializable
