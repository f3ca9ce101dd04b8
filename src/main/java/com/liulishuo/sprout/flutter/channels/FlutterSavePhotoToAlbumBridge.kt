/*
 * Exposes a Flutter "save" call that writes an existing local image into the device album through
 * PhotoHelper. The path must be non-empty and point to an existing file. The save itself is
 * wrapped in a closure, so it can run at once or only after storage permissions are granted.
 * Replies go back through FlutterMethodCallback: JSON text with success true, error 1517 when
 * saving or permission fails, or error 1518 for a bad path.
 */
package com.liulishuo.sprout.flutter.channels

import android.Manifest
import android.os.Build
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.photoupload.PhotoHelper
import com.liulishuo.sprout.photoupload.SavePhotoCallback
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import org.json.JSONObject
import java.io.File

@FlutterBridge(name = "com.liulishuo.sprout.image_saver")
class FlutterSavePhotoToAlbumBridge : BaseFlutterBridge() {


    private var STORAGE_PERMISSION_REQUEST_CODE = 10

    /**
     * 给flutter侧开放使用保存图片的接口
     * 提供给用户保存图片的能力
     */
    @FlutterMethod("save")
    fun saveToAlbum(params: ParamsData, callback: FlutterMethodCallback) {
        SproutLog.d("saveToAlbum", "start")
        if (params.filePath.isNotEmpty() && File(params.filePath).exists()) {
            val activity = FlutterBoost.instance().currentActivity()
            // Deferred so the same save runs from both the Android 13+ branch and the
            // permission-granted branch. The activity it uses is whatever FlutterBoost reports as
            // current when the call arrives.
            val savePhoto = {
                PhotoHelper.savePhotoAndNotify(activity, params.filePath, object : SavePhotoCallback {
                    override fun onSuccess() {
                        val success = JSONObject()
                        success.put("success", true)
                        // The reply is the JSON string {"success":true}, not a map.
                        callback.onSuccess(
                            success.toString()
                        )
                    }

                    /**
                     * 保存失败
                     */
                    override fun onFailure() {
                        callback.onError(FlutterChannelError("1517", "保存失败", null))
                    }
                })
            }
            // Android 13及以上版本不用申请此权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savePhoto()
            } else {
                PermissionHelper.requestPermission(activity, STORAGE_PERMISSION_REQUEST_CODE,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    object : PermissionHelper.CallBack {
                        override fun onAllGranted() {

                            savePhoto()
                        }

                        // Any call here reports error 1517 and skips the save, whatever
                        // resultArray holds.
                        override fun onPermissionsResult(resultArray: Array<PermissionHelper.PermissionResult>) {
                            callback.onError(FlutterChannelError("1517", "获取权限失败", null))
                        }
                    })
            }

        } else {
            // An empty path and a path to a missing file both end here with the same code 1518.
            callback.onError(FlutterChannelError("1518", "无效的图片路径", null))
        }
    }
}
