/*
 * Callback contract the extension row uses to report a tapped lesson.
 */
package com.liulishuo.sprout.homepage.discover.ui

import com.liulishuo.sprout.adapter.IViewModel
import com.liulishuo.sprout.adapter.ItemModel

interface IExtensionViewModel : IViewModel {

    fun onLessonClick(lesson: ItemModel.ExtensionLesson)
}
