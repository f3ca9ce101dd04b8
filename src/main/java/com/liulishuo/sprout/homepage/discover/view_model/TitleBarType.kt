/*
 * Lists seven title bar kinds, and none carries data or behaviour beyond its name.
 */
package com.liulishuo.sprout.homepage.discover.view_model

enum class TitleBarType {
    Moldova,
    DailySong,
    DailyWord,
    DailyReader,
    ExtensionLesson,
    GoodnightStory,
    LeoFM
}
