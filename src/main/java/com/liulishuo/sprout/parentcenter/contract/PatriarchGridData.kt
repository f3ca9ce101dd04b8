/*
 * JSON shape of the DMP grid resource: one list of entries.
 */
package com.liulishuo.sprout.parentcenter.contract

import com.liulishuo.sprout.SPKeepable

data class PatriarchGridData(
    val grids: List<GridContent>
) : SPKeepable
