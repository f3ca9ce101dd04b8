/*
 * Immutable, serializable value holding only the cloud hall's show flag.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class CloudHallState(
    val show: Boolean
) : SPKeepable
