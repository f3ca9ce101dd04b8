package com.liulishuo.sprout.speakpen.connectspeakpen

import android.net.wifi.ScanResult

/** Told which network the user tapped in WiFiAdapter's list. */
interface OnWifiItemClickListener {
    fun onWifiItemClick(scanResult: ScanResult)
}
