/*
 * Holds the shared state of the connection flow: the current step as LiveData, plus the Bluetooth
 * device and network parameters gathered along the way. startConfigNetwork chains these into one
 * Rx pipeline. It configures the device, fetches the device list, stores the last device's id,
 * reads hardware info, then binds using the item found under key SN. An error skips the remaining
 * flatMaps but passes through every later doOnError, so one failure is logged once per remaining
 * stage before it reaches the subscriber.
 */
package com.liulishuo.sprout.speakpen.connectspeakpen

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.esp.iot.blufi.communiation.BlufiConfigureParams
import com.liulishuo.sprout.speakpen.BindSpeakPenModel
import com.liulishuo.sprout.speakpen.BindSpeakPenRequest
import com.liulishuo.sprout.speakpen.ConnectStep
import com.liulishuo.sprout.speakpen.SpeakPenInfoItem
import com.liulishuo.sprout.speakpen.manager.SpeakPenManager
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Observable

class SpeakPenConnectViewModel : ViewModel() {
    // 当前连接步骤
    val connectStepLiveData: MutableLiveData<ConnectStep> = MutableLiveData()

    // 设置当前连接步骤，切换不同页面
    fun setConnectStep(connectStep: ConnectStep) {
        // Assigning value is synchronous and must happen on the main thread.
        connectStepLiveData.value = connectStep
    }

    /**
     * Both lateinit values must be set before startConfigNetwork or getBluetoothDevice reads them,
     * otherwise an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var bluetoothDevice: BluetoothDevice
    private lateinit var bluetoothConfigureParams: BlufiConfigureParams

    fun setBluetoothDevice(device: BluetoothDevice) {
        bluetoothDevice = device
    }

    fun getBluetoothDevice(): BluetoothDevice = bluetoothDevice

    fun setConfigureParams(bluetoothConfigureParams: BlufiConfigureParams) {
        this.bluetoothConfigureParams = bluetoothConfigureParams
    }

    fun startConfigNetwork(context: Context): Observable<BindSpeakPenModel> {
        return SpeakPenManager.startConfigure(context, bluetoothDevice, bluetoothConfigureParams).doOnError {
            SproutLog.e("startConfigNetwork", "doOnError", it)
        }
            .flatMap {
                SpeakPenManager.getDeviceList()
            }.doOnError {
                SproutLog.e("startConfigNetwork", "get device list fail", it)
            }
            .flatMap {
                // Picks the last list entry, so for three devices it takes index 2. The id is
                // stored in the manager before the hardware info request that follows.
                SpeakPenManager.setDeviceId(it[it.size - 1].id)

                SpeakPenManager.getDeviceHardwareInfo()
            }.doOnError {
                SproutLog.e("startConfigNetwork", "get device hardware info fail", it)
            }
            .flatMap {
                // Falls back to the first item when no key equals SN. The loop stops at the first
                // match.
                var snItem: SpeakPenInfoItem = it[0]
                for (item in it) {
                    if (item.key == "SN") {
                        snItem = item
                        break
                    }
                }

                // The Observable returned to the caller emits whatever this bind call produces.
                SpeakPenManager.bind(
                    BindSpeakPenRequest(
                        snItem.`val`
                    )
                )
            }.doOnError {
                SproutLog.e("startConfigNetwork", "bind speak pen fail", it)
            }
    }

}
