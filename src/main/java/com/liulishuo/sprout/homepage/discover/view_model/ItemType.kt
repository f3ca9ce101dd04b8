/*
 * Names the item kinds that discover models pass to the DiscoverBaseModel constructor.
 */
package com.liulishuo.sprout.homepage.discover.view_model

enum class ItemType{
    TitleBar,
    Moldova,
    DailySong,
    DailyWord,
    DailyReader,
    ExtensionLesson,
    GoodnightStory,
    GridView,
    LeoFM,
}
