package com.liulishuo.sprout.speakpen

import com.google.gson.annotations.SerializedName
import com.liulishuo.sprout.SPKeepable

/**
 * One pen as the device cloud lists it (the "mcids" of [DeviceListData]) or describes it in
 * detail; [id] is what the account manager needs to address the pen.
 */
data class DeviceDetail(
    val id: String = "",
    val name: String? = null,
    val online: Boolean = false,
    val battery: Int? = null,
    val wifiSsid: String? = null
) : SPKeepable

/** The device cloud's answer to "which pens are on this account". */
data class DeviceListData(
    val mcids: List<DeviceDetail>? = null
) : SPKeepable

/** One line of the pen's hardware info (serial number under the key "SN", versions, MAC). */
data class SpeakPenInfoItem(
    val key: String = "",
    val name: String? = null,
    @SerializedName("val")
    val `val`: String = ""
) : SPKeepable

/** The device cloud's hardware info answer: a list of key/value lines. */
data class SpeakPenHardwareInfoModel(
    val list: List<SpeakPenInfoItem>? = null
) : SPKeepable

/** The signs the backend issues so that the device SDK can log this user in. */
data class SpeakPenLoginInfo(
    val phoneSign: String = "",
    val loginSign: String = ""
) : SPKeepable

/** Bind request: the pen's serial number. */
data class BindSpeakPenRequest(
    val sn: String
) : SPKeepable

/** The backend's answer to a bind. */
data class BindSpeakPenModel(
    val success: Boolean = false,
    val sn: String? = null
) : SPKeepable

/** The backend's answer to an unbind. */
data class UnbindSpeakPenModel(
    val success: Boolean = false
) : SPKeepable

/** Whether the user has a pen bound, shown on the parent center. */
data class SpeakPenStateModel(
    val hasTalkingPen: Boolean = false
) : SPKeepable
