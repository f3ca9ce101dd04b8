/*
 * Forwards the device id and user credentials unchanged to the device SDK's AccountManager, which
 * each instance builds once from the application context.
 */
package com.liulishuo.sprout.speakpen.manager

import com.aiedevice.sdk.account.AccountManager
import com.liulishuo.sprout.SproutApplication

class AccountManagerImpl : IAccountManager{
    private var accountManager: AccountManager = AccountManager(SproutApplication.instance.applicationContext)

    override fun setDeviceId(deviceId: String) {
        accountManager.setDeviceId(deviceId)
    }

    override fun setUserInfo(userId: String, token: String) {
        accountManager.setUserInfo(userId, token)
    }


}
