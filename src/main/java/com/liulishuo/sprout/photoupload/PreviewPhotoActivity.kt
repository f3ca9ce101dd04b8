/*
 * A full-screen activity shows one image picked by index from a list of paths passed in extras. A
 * tap closes it, and a long press opens a bottom sheet that saves the loaded bitmap through
 * PhotoHelper.saveBitmap. On API 33 and higher the save runs directly. Below that, the activity
 * first requests storage permissions through PermissionHelper, and the system's answer comes back
 * via onRequestPermissionsResult. Each lifecycle callback reports to ThanosActivityLifeCycle with
 * a page id created at the very start of onCreate.
 */
package com.liulishuo.sprout.photoupload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.thanossdk.ThanosActivityLifeCycle
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class PreviewPhotoActivity : Activity() {
    private var currentIndex = 0
    private var imagePaths: ArrayList<String>? = null
    /**
     * Set only when Glide delivers the bitmap; until then it is null and the save buttons do
     * nothing.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Passed to PermissionHelper with the storage request and returned by the system in
     * onRequestPermissionsResult.
     */
    private var STORAGE_PERMISSION_REQUEST_CODE = 10
    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before the first dispatch so every later lifecycle report carries the same id;
        // the UUID keeps two instances with equal hash codes apart.
        thanos_random_page_id_activity_sakurajiang =
            localClassName + "#" + hashCode() + "#" + java.util.UUID.randomUUID()
                .toString()
        ThanosActivityLifeCycle.dispatchActivityCreated(
            this,
            com.liulishuo.thanossdk.utils.TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang
        )
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_preview_photo)
        currentIndex = intent.getIntExtra(EXTRA_CURRENT, 0)
        imagePaths = intent.getStringArrayListExtra(EXTRA_IMAGES)
        // An absent list or an index past the end closes the screen; for example, size 3 and index
        // 3 finishes. finish() does not return early, so the listeners below are still attached.
        if (imagePaths == null) {
            finish()
        } else if (imagePaths!!.size <= currentIndex) {
            finish()
        } else {
            // Glide loads asynchronously, so the image and previewBitmap appear some time after
            // onCreate returns.
            Glide.with(this).asBitmap().load(imagePaths!![currentIndex])
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        previewBitmap = resource
                        findViewById<ImageView>(R.id.iv_preview_photo)
                            .setImageBitmap(resource)
                    }
                })
        }
        // A tap anywhere on the image closes the preview, and the click is then reported to both
        // trackers.
        findViewById<ImageView>(R.id.iv_preview_photo).setOnClickListener { view ->
            finish()
            HookActionEvent.trackViewClick(view)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        findViewById<ImageView>(R.id.iv_preview_photo).setOnLongClickListener {
            // An anonymous BottomDialog supplies its layout through getLayoutId and wires the save
            // and cancel buttons in initView.
            object : BottomDialog(this@PreviewPhotoActivity) {
                override fun initView(rootView: View) {
                    rootView.findViewById<View>(R.id.tv_photo_save)
                        .setOnClickListener { view ->
                            dismiss()
                            // On API 33 (TIRAMISU) and higher no storage permission is requested;
                            // on lower versions both read and write permissions are requested
                            // first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (previewBitmap != null) {
                                    PhotoHelper.saveBitmap(context, previewBitmap!!)
                                }
                            } else {
                                PermissionHelper.requestPermission(
                                    this@PreviewPhotoActivity,
                                    STORAGE_PERMISSION_REQUEST_CODE,
                                    arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                    ),
                                    object : PermissionHelper.CallBack {
                                        // previewBitmap is checked again here because the grant
                                        // can arrive later than the button press.
                                        override fun onAllGranted() {
                                            if (previewBitmap != null) {
                                                PhotoHelper.saveBitmap(context, previewBitmap!!)
                                            }
                                        }

                                        // Per-permission results are ignored, so a denial ends
                                        // without a save or a message.
                                        override fun onPermissionsResult(permissions: Array<PermissionHelper.PermissionResult>) {}
                                    })
                            }
                            HookActionEvent.trackViewClick(view)
                            SensorsDataAutoTrackHelper.trackViewOnClick(view)
                        }
                    rootView.findViewById<View>(R.id.tv_save_photo_cancel)
                        .setOnClickListener { view ->
                            dismiss()
                            HookActionEvent.trackViewClick(view)
                            SensorsDataAutoTrackHelper.trackViewOnClick(view)
                        }
                }

                override fun getLayoutId(): Int {
                    return R.layout.layout_save_photo
                }
            }.show()
            // Returning true consumes the long press, so the tap listener does not also fire and
            // close the screen.
            true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the system's answer so PermissionHelper can act on the request made from the
        // save button.
        PermissionHelper.handlePermissionResult(
            this@PreviewPhotoActivity, requestCode, permissions, grantResults
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        ThanosActivityLifeCycle.dispatchActivityDestroyed(
            this,
            com.liulishuo.thanossdk.utils.TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang
        )
    }

    @SensorsDataInstrumented
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        PushAutoTrackHelper.onNewIntent(this, intent)
    }

    override fun onPause() {
        super.onPause()
        ThanosActivityLifeCycle.dispatchActivityPaused(
            this,
            com.liulishuo.thanossdk.utils.TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang
        )
    }

    /**
     * Unlike the other hooks, this one reports before calling super.
     */
    override fun onRestart() {
        ThanosActivityLifeCycle.dispatchActivityStarted(
            this,
            com.liulishuo.thanossdk.utils.TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang
        )
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        ThanosActivityLifeCycle.dispatchActivityResumed(
            this,
            com.liulishuo.thanossdk.utils.TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang
        )
    }

    override fun onStop() {
        super.onStop()
        ThanosActivityLifeCycle.dispatchActivityStopped(
            this,
            com.liulishuo.thanossdk.utils.TimeUtils.currentTimeMicros(),
            thanos_random_page_id_activity_sakurajiang
        )
    }

    companion object {
        const val TAG = "PreviewPhotoActivity"
        const val EXTRA_CURRENT = "current"
        const val EXTRA_IMAGES = "images"
        /**
         * current is not checked here; onCreate closes the screen when it is out of range.
         */
        fun start(activity: Activity, current: Int, images: ArrayList<String?>) {
            val intent = Intent(activity, PreviewPhotoActivity::class.java)
            intent.putExtra(EXTRA_CURRENT, current)
            intent.putStringArrayListExtra(EXTRA_IMAGES, images)
            activity.startActivity(intent)
        }
    }

    @JvmField
    var thanos_random_page_id_activity_sakurajiang: String? = null
}
