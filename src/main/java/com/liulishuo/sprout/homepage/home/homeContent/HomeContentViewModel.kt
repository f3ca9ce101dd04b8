/*
 * Holds the click-event and selected-index LiveData for the home content screen.
 */
package com.liulishuo.sprout.homepage.home.homeContent

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.liulishuo.sprout.homepage.BaseViewModel

class HomeContentViewModel : BaseViewModel() {
    private val clickEvent: MutableLiveData<Any> = MutableLiveData()

    private var selectedIndex = MutableLiveData<Int>()

    fun getSelectedIndex(): MutableLiveData<Int> {
        return selectedIndex
    }

    /**
     * This replaces the LiveData object itself, so observers attached to the old one stop
     * receiving updates.
     */
    fun setSelectedIndex(selectedIndex: MutableLiveData<Int>) {
        this.selectedIndex = selectedIndex
    }

    /**
     * Each click sets a new Any, so every click is a distinct value even though it carries no
     * data.
     */
    fun onClick(view: View) {
        clickEvent.value = Any()
    }

    fun getClickEvent(): MutableLiveData<Any> {
        return clickEvent
    }
}
