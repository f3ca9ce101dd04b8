/*
 * Holds a title followed by cards as one flat list: position 0 yields the title, and position n
 * yields card n−1.
 */
package com.liulishuo.sprout.homepage.home.courseGuide

import com.liulishuo.sprout.homepage.home.model.Cards

/**
 * 实体类
 */
class CourseType(private val title: String) {

    private val mList = mutableListOf<Cards>()

    fun addCard(data: Cards) {
        mList.add(data)
    }

    fun getItem(position: Int): Any {
        return if (position == 0) title else mList[position - 1]
    }

    fun size(): Int {
        return mList.size + 1
    }
}
