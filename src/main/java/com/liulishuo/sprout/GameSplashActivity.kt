/*
 * Asks for microphone and storage permissions, and opens a full-screen loading splash only once
 * microphone access is granted. The splash then starts PhonicsActivity at once. launch builds the
 * Dexter request and sets a shared flag before calling check, so the listener can tell whether the
 * microphone was missing at launch. The companion keeps a weak reference to the newest splash, so
 * other code can cover it with a black view or close it. The back key is ignored, so the splash
 * stays until exit is called.
 */
package com.liulishuo.sprout

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.ImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener
import com.liulishuo.analytics.Analytics
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class GameSplashActivity : Activity() {

    companion object {

        /**
         * Only the RECORD_AUDIO result decides what happens. Storage results are ignored.
         */
        class PermissionListener(private val promptShown: Ref.BooleanRef, private val activity: Activity, private val view: View) :
            MultiplePermissionsListener {
            override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                // Skips any custom rationale and lets the system request go ahead.
                token?.continuePermissionRequest()
            }

            override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                report?.run {
                    // Denial is checked before grant, and each return leaves onPermissionsChecked
                    // at the first microphone match. If the report has no microphone entry,
                    // nothing happens.
                    deniedPermissionResponses?.forEach {
                        if (it.permissionName == Manifest.permission.RECORD_AUDIO) {
                            onPermissionDenied(it)
                            return
                        }
                    }
                    grantedPermissionResponses?.forEach {
                        if (it.permissionName == Manifest.permission.RECORD_AUDIO) {
                            onPermissionGranted(it)
                            return
                        }
                    }
                }
            }

            fun onPermissionGranted(response: PermissionGrantedResponse?) {
                // Only logged when the microphone was missing at launch. If access was already
                // granted, the splash starts without this event.
                if (promptShown.element) {
                    Analytics.trackAction("click_ok_microphone_permission_system",mapOf("page_name" to "course","category" to "home"))
                }
                Intent(activity, GameSplashActivity::class.java).run {
                    activity.startActivity(this)
                }
            }

            fun onPermissionDenied(response: PermissionDeniedResponse?) {
                Analytics.trackAction("click_cancel_microphone_permission_system",mapOf("page_name" to "course","category" to "home"))
                // On denial, shows a snackbar on the caller's view. Its button opens this app's
                // system settings page, where the permission can be turned on.
                SnackbarOnDeniedPermissionListener.Builder
                    .with(view, "我们需要录音权限进行录音打分")
                    .withButton("设置权限", object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            Analytics.trackAction("click_ok_microphone_permission",mapOf("page_name" to "course","category" to "home"))
                            val context = view.context
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                    })
                    .build()
                    .onPermissionDenied(response)
            }
        }

        fun launch(view: View, activity: Activity) {
            // A mutable boolean shared with the listener. It is set after the listener is built
            // but before check runs, so the listener reads the final value.
            var promptShown = Ref.BooleanRef()
            promptShown.element = false
            var builder = Dexter.withActivity(activity)
                .withPermissions(
                    Manifest.permission.RECORD_AUDIO
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .withListener(PermissionListener(promptShown, activity, view))
            // Only the microphone decides whether the prompt event is logged and the flag is set.
            if (ContextCompat.checkSelfPermission(view.context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Analytics.trackAction("show_microphone_permission", mapOf("page_name" to "course", "category" to "home"))
                promptShown.element = true
            }
            builder.check()
        }

        /**
         * Held weakly, so a finished splash is not kept alive. Each new onCreate replaces it.
         */
        private var instance: WeakReference<GameSplashActivity>? = null

        fun exitGameSplash() {
            // 用黑色视图盖住加载图
            ImageView(instance?.get()?.baseContext ?: return).run {
                setBackgroundColor(Color.BLACK)
                instance?.get()?.setContentView(this)
            }
        }

        fun exit() {
            instance?.get()?.finish()
            // Cleared so later exit or exitGameSplash calls do nothing until a new splash is
            // created.
            instance = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        ImageView(this).run {
            setImageResource(R.mipmap.ic_loading)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setContentView(this)
        }
        PhonicsActivity.launch(this)
        // Zero resources turn off the transition animation for this switch.
        overridePendingTransition(0, 0)
    }

    /**
     * Deliberately empty, so back presses are swallowed and the splash can only be closed through
     * exit.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }
}
