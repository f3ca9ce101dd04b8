// Stand-in for the aiedevice SDK's sdk.device DeviceManager: the vendor SDK is not served by any
// registry. A device stand-in: every call answers with an error (no device cloud).
package com.aiedevice.sdk.device

import android.content.Context
import com.aiedevice.basic.net.ResultListener

/** The user's devices in the device cloud; there is none here, so each listener hears an error. */
class DeviceManager(context: Context) {
    fun deleteDevice(listener: ResultListener) = noDevice(listener)

    fun getDeviceDetail(listener: ResultListener) = noDevice(listener)

    fun getDeviceHardwareInfo(listener: ResultListener) = noDevice(listener)

    fun getDeviceList(refresh: Boolean, listener: ResultListener) = noDevice(listener)

    private fun noDevice(listener: ResultListener) {
        listener.onError(NO_DEVICE, "device cloud not available")
    }

    private companion object {
        const val NO_DEVICE = -1
    }
}
