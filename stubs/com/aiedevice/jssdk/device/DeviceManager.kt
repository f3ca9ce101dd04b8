// Stand-in for the aiedevice SDK's jssdk DeviceManager: the vendor SDK is not served by any
// registry. A device stand-in: configuring a device answers with a failure (no device).
package com.aiedevice.jssdk.device

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.aiedevice.common.ResultListener
import com.esp.iot.blufi.communiation.BlufiConfigureParams

/**
 * Provisions a device over Bluetooth; there is no device SDK here, so it always fails. What it was
 * asked to send is kept in [lastParams], as a device would have received it.
 */
class DeviceManager {
    fun startConfigure(
        context: Context,
        device: BluetoothDevice,
        params: BlufiConfigureParams,
        listener: ResultListener
    ) {
        lastParams = params
        listener.onError(NO_DEVICE, "device SDK not available")
    }

    companion object {
        private const val NO_DEVICE = -1

        /** The parameters of the last configuration asked for, if any. */
        @Volatile
        var lastParams: BlufiConfigureParams? = null
            private set
    }
}
