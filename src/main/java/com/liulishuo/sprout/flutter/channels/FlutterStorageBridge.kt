/*
 * Lets Flutter read and write string entries in UserExtra.cloudSetting by key. Both methods reject
 * an empty key with -1514 before the store is touched. A read reports -1513 when no non-empty
 * value exists, and a write rejects an empty value with -1515. Each error passes its message
 * twice, as message and as details. SharedStorageParams is both the request and the fetch reply,
 * so a fetch returns the key together with its stored value.
 */
package com.liulishuo.sprout.flutter.channels

import android.text.TextUtils
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.utils.SproutLog

@FlutterBridge(name = "com.liulishuo.sprout.storage")
class FlutterStorageBridge : BaseFlutterBridge() {

    companion object {
        /**
         * These codes are negative strings, unlike the unsigned codes used by the image saver
         * bridge.
         */
        const val STORAGE_NOT_EXIST = "-1513"
        const val STORAGE_NOT_EXIST_MESSAGE = "云盘不存在或者同步失败"

        const val STORAGE_INVALID_KEY = "-1514"
        const val STORAGE_INVALID_KEY_MESSAGE = "无效的存储key"

        const val STORAGE_INVALID_VALUE = "-1515"
        const val STORAGE_INVALID_VALUE_MESSAGE = "无效的存储value"

        const val TAG = "FlutterStorageBridge"
    }

    @FlutterMethod("fetch_shared_storage")
    fun fetchSharedStorage(params: SharedStorageParams, methodCallback: FlutterMethodCallback) {
        SproutLog.i(TAG, "fetchSharedStorage key = ${params.key}")
        if (TextUtils.isEmpty(params.key)) {
            methodCallback.onError(FlutterChannelError(STORAGE_INVALID_KEY, STORAGE_INVALID_KEY_MESSAGE, STORAGE_INVALID_KEY_MESSAGE))
            return
        }

        // A missing key and a stored empty string both read as "". Either way the caller gets
        // STORAGE_NOT_EXIST.
        val info = UserExtra.cloudSetting.getString(params.key, "")
        if (TextUtils.isEmpty(info)) {
            //为空代表不存在
            methodCallback.onError(FlutterChannelError(STORAGE_NOT_EXIST, STORAGE_NOT_EXIST_MESSAGE, STORAGE_NOT_EXIST_MESSAGE))
            return
        }

        methodCallback.onSuccess(SharedStorageParams(params.key, info))
    }

    @FlutterMethod("update_shared_storage")
    fun updateSharedStorage(params: SharedStorageParams, methodCallback: FlutterMethodCallback) {
        // The full value is logged along with the key.
        SproutLog.i(TAG, "updateSharedStorage key = ${params.key}, value = ${params.value}")
        if (TextUtils.isEmpty(params.key)) {
            methodCallback.onError(FlutterChannelError(STORAGE_INVALID_KEY, STORAGE_INVALID_KEY_MESSAGE, STORAGE_INVALID_KEY_MESSAGE))
            return
        }

        // Refusing empty values keeps a written entry from ever reading back as missing in
        // fetchSharedStorage.
        if (TextUtils.isEmpty(params.value)) {
            methodCallback.onError(FlutterChannelError(STORAGE_INVALID_VALUE, STORAGE_INVALID_VALUE_MESSAGE, STORAGE_INVALID_VALUE_MESSAGE))
            return
        }

        UserExtra.cloudSetting.edit().putString(params.key, params.value).apply()

        // Success is sent right after apply() returns, with no check of how the write turns out.
        methodCallback.onSuccess(true)
    }

    data class SharedStorageParams(val key: String, val value: String) : SPKeepable
}
