/*
 * Holds one lesson entry's id, name, cover URL, unit and lesson indexes, text fields and an
 * integer classType, all non-null.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedClasses(
    val lessonId: String,
    val name: String,
    val coverPictureUrl: String,
    val unitIdx: Int,
    val lessonIdx: Int,
    val titleCn: String,
    val des: String,
    val reviewWords: String,
    val newWords: String,
    val reviewSentences: String,
    val newSentences: String,
    val classType: Int
) : SPKeepable
