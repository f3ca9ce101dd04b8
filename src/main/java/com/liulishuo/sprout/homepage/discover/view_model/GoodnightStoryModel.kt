/*
 * Carries a goodnight story's lesson id, texts, cover and unlockedIndex as one discover list item
 * of type GoodnightStory.
 */
package com.liulishuo.sprout.homepage.discover.view_model

data class GoodnightStoryModel(
        val lessonId: String,
        val title: String,
        val subtitle: String,
        val coverUrl: String,
        val unlockedIndex: Int
): DiscoverBaseModel(ItemType.GoodnightStory) {
}
