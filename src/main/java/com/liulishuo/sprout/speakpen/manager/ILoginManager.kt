/*
 * Contract for signing in with two signs and getting the login data back as an Observable.
 */
package com.liulishuo.sprout.speakpen.manager

import com.aiedevice.sdk.account.bean.LoginData
import io.reactivex.Observable

interface ILoginManager {
    /**
     * 使用 账号sign和phoneSign 登录
     */
    fun loginWithSigns( phoneSign: String,  loginSign: String): Observable<LoginData>
}
