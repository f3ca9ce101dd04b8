/*
 * One image tile with a target link and title, tagged as ItemType.Moldova through its base class.
 */
package com.liulishuo.sprout.homepage.discover.view_model

data class Grid(
        val imageUrl: String,
        val largeImageUrl: String,
        val targetUrl: String,
        val title: String
): DiscoverBaseModel(ItemType.Moldova)
