/*
 * Turns the SDK's callback-based login into an RxJava Observable of LoginData. Subscribing calls
 * loginEx with the two signs. The success callback parses the response's data field as JSON into
 * LoginData. A failed request or a parse exception becomes an error. Each instance creates its
 * LoginManager once from the application context.
 */
package com.liulishuo.sprout.speakpen.manager

import com.aiedevice.basic.bean.ResultSupport
import com.aiedevice.basic.net.ResultListener
import com.aiedevice.sdk.account.LoginManager
import com.aiedevice.sdk.account.bean.LoginData
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class LoginManagerImpl : ILoginManager {
    private var loginManager: LoginManager =  LoginManager(SproutApplication.instance.applicationContext)

    override fun loginWithSigns(phoneSign: String, loginSign: String): Observable<LoginData> {
        return Observable.create(object : ObservableOnSubscribe<LoginData> {
            override fun subscribe(emitter: ObservableEmitter<LoginData>) {
                loginManager.loginEx(phoneSign, loginSign,"",object : ResultListener(){
                    override fun onSuccess(resultSupport: ResultSupport) {
                        try {
                            val loginData = GsonCommonUtils.fromJson<LoginData>(resultSupport.data, LoginData::class.java)
                            // When parsing yields null, nothing is emitted and the stream only
                            // completes, so subscribers see an empty sequence rather than an
                            // error.
                            if (loginData != null) {
                                emitter.onNext(loginData)
                            }
                            emitter.onComplete()
                        } catch (e :Exception) {
                            emitter.onError(e)
                            emitter.onComplete()
                            e.printStackTrace()
                        }
                    }

                    override fun onError(code: Int, message: String) {
                        // The error keeps only the message; the SDK error code is not passed on.
                        emitter.onError(Exception(message))
                        emitter.onComplete()
                    }
                })
            }

        })
    }

}
