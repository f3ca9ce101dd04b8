/*
 * Calls a WindowHelper singleton that is looked up by class name at run time. Each call loads the
 * class, reads its static INSTANCE field and invokes a named method on that object with one
 * argument. sendData turns WindowData into a JSON string before passing it on. Any reflection
 * failure, such as the class or method not being found, is caught and logged rather than thrown.
 */
package com.liulishuo.sprout.homepage

import android.app.Application
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.utils.SproutLog

object PageInfoHelper {

    private val TAG = "PageInfoHelper"

    fun init(application: SproutApplication) {
    }

    /**
     * 显示页面信息窗口
     */
    private fun showWindow(application: SproutApplication) {
        try {
            val clazz = Class.forName("com.example.my_library_module.pageInfo.WindowHelper")
            val field = clazz.getDeclaredField("INSTANCE")
            val method = clazz.getDeclaredMethod("show", Application::class.java)
            // Passing null to field.get reads the static INSTANCE field, which holds a Kotlin
            // object's single instance, so show runs on that singleton.
            method.invoke(field.get(null), application)
        } catch (e: Exception) {
            SproutLog.e(TAG, "show page info window fail", e)
        }
    }

    /**
     * 发送数据(页面名称或Url)到页面信息窗口
     */
    internal fun sendData(data: WindowData) {
        try {
            val clazz = Class.forName("com.example.my_library_module.pageInfo.WindowHelper")
            val field = clazz.getDeclaredField("INSTANCE")
            val method = clazz.getDeclaredMethod("sendData", String::class.java)
            // The window receives a JSON string rather than the WindowData object, so the helper's
            // sendData must accept a String parameter to match the lookup above.
            method.invoke(field.get(null), CommonJsonHelper.toJson(data))
        } catch (e: Exception) {
            SproutLog.e(TAG, "send data to page info window fail", e)
        }
    }
}
