/*
 * Declares a class whose body holds only an empty companion object.
 */
package com.liulishuo.sprout.homepage.home.today_course

class AdapterHelper {
    companion object
}
