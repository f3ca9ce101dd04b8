/*
 * Holds the list of reader lessons that getDailyReaders returns.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class DailyReadersModel(
    val lessons: List<DailyReaderLesson>
) : SPKeepable
