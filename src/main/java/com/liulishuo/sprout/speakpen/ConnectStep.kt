package com.liulishuo.sprout.speakpen

/**
 * The pages of the speak-pen connect flow, in the order SpeakPenConnectActivity shows them: turn
 * on Bluetooth, find the pen, choose a Wi-Fi network, send it to the pen and bind.
 */
enum class ConnectStep {
    CONNECT_BLU,
    FIND_DEVICE,
    SELECT_WIFI,
    CONNECT_NETWORK
}
