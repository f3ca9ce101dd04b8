/*
 * Holds the host IApi; reading iApi before init throws, since it is lateinit.
 */
package com.liulishuo.sprout.submarine

object SubmarineIniter {
    lateinit var iApi: IApi

    fun init(iApi: IApi) {
        SubmarineIniter.iApi = iApi
    }
}
