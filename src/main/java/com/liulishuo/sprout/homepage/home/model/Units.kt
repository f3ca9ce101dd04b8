/*
 * Holds a unit's id, titleCn, unitDes and Int unitIdx, and every field is non-null.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class Units(
        val unitId: String,
        val titleCn : String,
        val unitDes : String,
        val unitIdx: Int
): SPKeepable
