/*
 * Wraps a list of Grid tiles in a single SPKeepable object.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class GridModel(val grids: List<Grid>):SPKeepable
