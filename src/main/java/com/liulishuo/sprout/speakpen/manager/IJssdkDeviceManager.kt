package com.liulishuo.sprout.speakpen.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.aiedevice.bean.Result
import com.esp.iot.blufi.communiation.BlufiConfigureParams
import io.reactivex.Observable

/**
 * Rx wrapper over the device SDK's Bluetooth (BluFi) network configuration of a pen; the
 * configuration starts only when subscribed.
 */
interface IJssdkDeviceManager {
    fun startConfigure(context: Context, device: BluetoothDevice, params: BlufiConfigureParams): Observable<Result>
}
