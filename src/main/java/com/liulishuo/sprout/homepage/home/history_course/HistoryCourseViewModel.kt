/*
 * Holds the selected tab index, which starts at 0, and the two tab titles, which are read once
 * from the sku name config when the view model is built; a null sku name gives empty titles.
 * selectTab writes the index, and HistoryCourseFragment observes it through getSelectedData to
 * swap children.
 */
package com.liulishuo.sprout.homepage.home.history_course

import androidx.lifecycle.MutableLiveData
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.utils.SproutAppConfig

class HistoryCourseViewModel : BaseViewModel() {
    private val tabIndex = MutableLiveData<Int>().apply {
        value = 0
    }

    private val aixName: MutableLiveData<String> = MutableLiveData<String>().apply {
        value = SproutAppConfig.SettingConfig.getSkuName()?.aix ?: ""
    }

    private val phonicsName: MutableLiveData<String> = MutableLiveData<String>().apply {
        value = SproutAppConfig.SettingConfig.getSkuName()?.phonics ?: ""
    }


    fun getSelectedData(): MutableLiveData<Int> = tabIndex

    /**
     * The first tab (aix) title; the second tab (phonics) title is getTitleTwoData.
     */
    fun getTitleOneData(): MutableLiveData<String> {
        return aixName
    }

    fun getTitleTwoData(): MutableLiveData<String> {
        return phonicsName
    }

    /**
     * LiveData's value setter must be called on the main thread.
     */
    fun selectTab(i: Int) {
        tabIndex.value = i
    }
}
