/*
 * Holds a word card's id, cover URL and exhibition flag as a discover list item of type
 * ItemType.DailyWord.
 */
package com.liulishuo.sprout.homepage.discover.view_model

data class DailyWordEntryModel(
    val coverUrl: String,
    val exhibition: Boolean,
    val wordCardId: String,
) : DiscoverBaseModel(ItemType.DailyWord)
