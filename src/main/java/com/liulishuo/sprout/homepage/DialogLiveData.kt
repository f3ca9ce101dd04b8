/*
 * Each setValue updates the show flag of one shared DialogBean and emits that same object.
 */
package com.liulishuo.sprout.homepage

import androidx.lifecycle.MutableLiveData
import com.liulishuo.sprout.homepage.home.model.DialogBean

class DialogLiveData<T> : MutableLiveData<T>() {
    private val dialog = DialogBean(false)

    fun setValue(show: Boolean) {
        dialog.show = show
        value = dialog as T
    }
}
