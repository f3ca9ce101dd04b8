/*
 * Wraps the JS SDK's callback-based Bluetooth configuration in an RxJava Observable. Nothing is
 * sent until someone subscribes, and each subscription starts a new configuration run on the
 * DeviceManager this instance holds. A success callback with a result emits that Result. An SDK
 * failure or a null result becomes a ConfigureException error.
 */
package com.liulishuo.sprout.speakpen.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.aiedevice.bean.Result
import com.aiedevice.common.ResultListener
import com.aiedevice.jssdk.device.DeviceManager
import com.esp.iot.blufi.communiation.BlufiConfigureParams
import com.liulishuo.sprout.speakpen.ConfigureException
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class JssdkDeviceManagerImpl : IJssdkDeviceManager {
    private var deviceManager: DeviceManager = DeviceManager()

    override fun startConfigure(context: Context, device: BluetoothDevice, params: BlufiConfigureParams): Observable<Result> {
        return Observable.create(object :ObservableOnSubscribe<Result>{
            override fun subscribe(emitter: ObservableEmitter<Result>) {
                deviceManager.startConfigure(context, device, params, object : ResultListener(){
                    override fun onSuccess(result: Result?) {
                        // RxJava 2 rejects null in onNext, so a missing result is reported as an
                        // error instead.
                        if (result == null) {
                            emitter.onError(ConfigureException())
                        } else {
                            emitter.onNext(result)
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        // The code and message are logged here and also wrapped into the exception
                        // the subscriber receives.
                        SproutLog.d("JssdkDeviceManagerImpl", "startConfigure fail code $code : message $message")
                        emitter.onError(ConfigureException(code,message))
                    }

                } )
            }
        })
    }


}
