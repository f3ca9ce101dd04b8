/*
 * Adapts the device SDK's callback-based requests to RxJava Observables, each sent only when
 * subscribed, through the DeviceManager this instance builds once from the application context.
 * deleteDevice passes the raw response through. The other three read the response's "data" model,
 * turn it back into a JSON string and parse it into a model class. A usable result is emitted once
 * with onNext. A failed request, a parse exception, a null model or an empty list is reported
 * through onError as a bare Exception, so subscribers cannot tell these cases apart.
 */
package com.liulishuo.sprout.speakpen.manager

import com.aiedevice.basic.bean.ResultSupport
import com.aiedevice.basic.net.ResultListener
import com.aiedevice.sdk.device.DeviceManager
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.speakpen.DeviceDetail
import com.liulishuo.sprout.speakpen.DeviceListData
import com.liulishuo.sprout.speakpen.SpeakPenHardwareInfoModel
import com.liulishuo.sprout.speakpen.SpeakPenInfoItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class SdkDeviceManagerImpl : ISdkDeviceManager {
    private var deviceManager: DeviceManager = DeviceManager(SproutApplication.instance.applicationContext)

    override fun deleteDevice(): Observable<ResultSupport> {
        return  Observable.create(object : ObservableOnSubscribe<ResultSupport> {
            override fun subscribe(emitter: ObservableEmitter<ResultSupport>) {
                deviceManager.deleteDevice( object : ResultListener() {
                    override fun onSuccess(resultSupport: ResultSupport) {
                        // The ResultSupport is emitted as received, leaving the caller to inspect
                        // its fields.
                        emitter.onNext(resultSupport)
                    }
                    override fun onError(code: Int, message: String) {
                        // Any SDK failure becomes an Exception with no message; the code and
                        // message are dropped.
                        emitter.onError(Exception())
                    }
                })
            }
        })
    }

    override fun getDeviceDetail(): Observable<DeviceDetail> {
        return Observable.create(object : ObservableOnSubscribe<DeviceDetail> {
            override fun subscribe(emitter: ObservableEmitter<DeviceDetail>) {
                deviceManager.getDeviceDetail(object : ResultListener() {
                    override fun onSuccess(resultSupport: ResultSupport?) {
                        try {
                            // A null resultSupport makes the !! throw here, which the catch below
                            // turns into an error.
                            val detailModel : DeviceDetail? = GsonCommonUtils.fromJson(
                                resultSupport!!.getModel("data").toString(),
                                DeviceDetail::class.java
                            )
                            if (detailModel != null) {
                                emitter.onNext(detailModel)
                            } else {
                                // RxJava 2 forbids emitting null, so an absent model is turned
                                // into an error.
                                emitter.onError(Exception())
                            }
                        } catch (e: Throwable) {
                            // Catching Throwable covers both the null assertion and JSON failures,
                            // reported alike as one plain Exception.
                            emitter.onError(Exception())
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        emitter.onError(Exception())
                    }
                })
            }
        })
    }

    override fun getDeviceHardwareInfo(): Observable<List<SpeakPenInfoItem>> {
        return Observable.create(object : ObservableOnSubscribe<List<SpeakPenInfoItem>> {
            override fun subscribe(emitter: ObservableEmitter<List<SpeakPenInfoItem>>) {
                deviceManager.getDeviceHardwareInfo(object : ResultListener() {
                    override fun onSuccess(resultSupport: ResultSupport?) {
                        try {
                            // Only the list field of the parsed model is used, and it is the value
                            // emitted.
                            val speakPenHardwareInfoModel : SpeakPenHardwareInfoModel? = JsonHelper.fromJson(
                                resultSupport!!.getModel("data").toString(),
                                SpeakPenHardwareInfoModel::class.java
                            )
                            val list = speakPenHardwareInfoModel?.list
                            // A missing model (the safe call gives a null list) and an empty list
                            // are both errors, so subscribers only ever receive a non-empty list;
                            // data like {"list":[]} ends in onError.
                            if (list.isNullOrEmpty()) {
                                emitter.onError(Exception())
                            } else {
                                emitter.onNext(list)
                            }
                        } catch (e: Throwable) {
                            emitter.onError(Exception())
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        emitter.onError(Exception())
                    }
                })
            }
        })
    }

    override fun getDeviceList(): Observable<List<DeviceDetail>> {
        return Observable.create(object : ObservableOnSubscribe<List<DeviceDetail>> {
            override fun subscribe(emitter: ObservableEmitter<List<DeviceDetail>>) {
                deviceManager.getDeviceList(true, object : ResultListener() {
                    override fun onSuccess(resultSupport: ResultSupport?) {
                        try {
                            val deviceList : DeviceListData? = GsonCommonUtils.fromJson(
                                resultSupport!!.getModel("data").toString(),
                                DeviceListData::class.java
                            )

                            // The devices come from the mcids field of DeviceListData, whose
                            // entries are DeviceDetail objects.
                            val listMcids = deviceList?.mcids
                            // As with hardware info, null or empty mcids is an error, so a
                            // response with no devices surfaces through onError rather than as an
                            // empty list.
                            if (listMcids.isNullOrEmpty()) {
                                emitter.onError(Exception())
                            } else {
                                emitter.onNext(listMcids)
                            }

                        } catch (e: Throwable) {
                            emitter.onError(Exception())
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        emitter.onError(Exception())
                    }
                })
            }
        })
    }
}
