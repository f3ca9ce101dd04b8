/*
 * Handles Flutter's photo_crop_upload call by storing the callback with FlutterHelper and showing
 * a bottom dialog over the current FlutterBoost activity. The album and camera choices each track
 * a UMS action, launch UploadPhotoActivity with mode 1 or 2, and then close the dialog. Cancel
 * only closes it. The method returns without calling the callback itself.
 */
package com.liulishuo.sprout.flutter.channels

import android.view.View

import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.photoupload.BottomDialog
import com.liulishuo.sprout.photoupload.FlutterHelper
import com.liulishuo.sprout.photoupload.UploadPhotoActivity
import com.liulishuo.sprout.utils.SproutLog

@FlutterBridge(
    name = "com.liulishuo.sprout.photoCropUpload"
)
class FlutterChoosePhotoUploadBridge: BaseFlutterBridge() {

    @FlutterMethod(name = "photo_crop_upload")
    fun chooseUploadAvatar(callback: FlutterMethodCallback) {
        SproutLog.d("chooseUploadAvatar", "start")
        // Registered before the dialog opens, so the callback is already stored before any upload
        // screen can start.
        FlutterHelper.registerCallback(callback)
        // The dialog is anchored to whichever activity FlutterBoost reports as current when the
        // call arrives, and that same activity launches the upload screen.
        val activity = FlutterBoost.instance().currentActivity()
        object : BottomDialog(activity) {
            override fun initView(rootView: View) {
                rootView.findViewById<View>(R.id.tv_add_from_album).setOnClickListener {
                    UmsHelper.trackAction(
                        "click_pictures", mapOf(
                            Pair("category", "home"),
                            Pair("page_name", "child")
                        )
                    )
                    // 1: pick from album
                    UploadPhotoActivity.launch(activity, 1, true, true)
                    dismiss()
                }
                rootView.findViewById<View>(R.id.tv_add_from_camera).setOnClickListener {
                    UmsHelper.trackAction("click_take_photo", mapOf(
                        Pair("category", "home"),
                        Pair("page_name", "child")
                    ))
                    // 2: take a photo with the camera
                    UploadPhotoActivity.launch(activity, 2, true, true)
                    dismiss()
                }
                rootView.findViewById<View>(R.id.tv_add_photo_cancel).setOnClickListener {
                    // Cancel closes the dialog without tracking or launching, so nothing here
                    // answers the registered callback.
                    dismiss()
                }
            }

            override fun getLayoutId(): Int {
                return R.layout.choose_photo_upload
            }

        }.show()
    }
}
