// Stand-in for Espressif BluFi's BlufiConfigureParams: the BluFi module is not published to any
// registry. A device stand-in: the app only passes these parameters on to the device SDK, which has
// no device here.
package com.esp.iot.blufi.communiation

/** The Wi-Fi provisioning parameters sent to a device over Bluetooth: the network to join and its password. */
class BlufiConfigureParams {
    var staSSID: String? = null
    var staPassword: String? = null
}
