/*
 * Single callback that receives the DiscoverBaseModel of a selected item.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import com.liulishuo.sprout.homepage.discover.view_model.DiscoverBaseModel

interface DiscoverItemCallBack {
    fun onItemSelected(model: DiscoverBaseModel)
}
