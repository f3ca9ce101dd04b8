/*
 * Contract for handing the device id and user credentials to a manager.
 */
package com.liulishuo.sprout.speakpen.manager

interface IAccountManager {
    /**
     * 设置设备id
     */
    fun setDeviceId(deviceId  :String )

    /**
     * 设置用户信息
     */
    fun setUserInfo( userId :String,  token:String)

}
