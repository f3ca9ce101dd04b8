/*
 * Holds one lesson's descriptive data, where only coverUrl and title are non-null and every other
 * field may be absent.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class LessonMetadata(
    val age: Int?,
    val copyright: Int?,
    val coverUrl: String,
    val intro: String?,
    val knowledgePoints: List<String>?,
    val readingTime: Int?,
    val thumbnailUrl: String?,
    val title: String,
    val topic: String?,
): SPKeepable
