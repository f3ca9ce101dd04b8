/*
 * Wraps a list of OrderItem entries and is Serializable like its elements.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable
import java.io.Serializable

data class OrderModel(
    val orders: List<OrderItem>
) : SPKeepable, Serializable
