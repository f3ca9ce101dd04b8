package com.liulishuo.sprout.speakpen.manager

import com.aiedevice.basic.bean.ResultSupport
import com.liulishuo.sprout.speakpen.DeviceDetail
import com.liulishuo.sprout.speakpen.SpeakPenInfoItem
import io.reactivex.Observable

/**
 * Rx wrappers over callback-based device SDK calls; each request is sent only when subscribed.
 * Nothing here emits null (RxJava 2 forbids it): a missing answer is an error.
 */
interface ISdkDeviceManager {
    /**
     * 删除设备
     */
    fun deleteDevice(): Observable<ResultSupport>

    /**
     * 获取设备信息
     */
    fun getDeviceDetail(): Observable<DeviceDetail>

    /**
     * 获取设备硬件列表信息
     */
    fun getDeviceHardwareInfo(): Observable<List<SpeakPenInfoItem>>


    /**
     * 获取设备里列表
     */
    fun getDeviceList(): Observable<List<DeviceDetail>>

}
