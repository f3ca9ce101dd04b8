/*
 * Abstract base activity for Flutter-hosted pages that lets a page start only once
 * FlutterDispatcher reports it is prepared. Readiness is checked once, while the instance is being
 * constructed. onCreate then either shows a toast and finishes, or calls the subclass's onPrepared
 * and applies the enter animation and keep-screen-on flag. The activity also owns one lazily
 * created common dialog, which every showCommonDialog call reconfigures, and a loading dialog
 * driven by setLoading. onDestroy undoes the screen flag and dismisses both dialogs, while resume,
 * pause and permission results are forwarded to the app's helpers.
 */
package com.liulishuo.sprout.flutter

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.base.BaseViewFunction
import com.liulishuo.sprout.homepage.IPageInfo
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.printMemoryInfo
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.LoadingDialog
import com.liulishuo.sprout.view.SproutCommonDialog
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the Flutter page activities: waits for the Flutter archive before the page is built
 * ([onPrepared]), and gives the pages the app's common dialog, loading dialog and permission
 * handling.
 */
abstract class BaseFlutterActivity : AppCompatActivity(), BaseViewFunction, IPageInfo {
    private val TAG = "BaseFlutterActivity"

    /**
     * One SproutCommonDialog instance, created on the first read of commonDialog, is shared by
     * every showCommonDialog call and by onDestroy.
     */
    private val dialogDelegate = lazy {
        SproutCommonDialog()
    }
    private val commonDialog
        get() = dialogDelegate.value
    /**
     * Null means no loading dialog is held; it is reset to null after dismissal, so the next
     * setLoading(true) builds a new dialog using the current isLoadingCancelable().
     */
    private var loadingDialog: LoadingDialog? = null
    private var disposables: CompositeDisposable? = null

    /**
     * Evaluated during construction, before onCreate, so readiness is checked exactly once per
     * instance; the init block below runs after this initializer and logs the result.
     */
    private var prepared = FlutterDispatcher.ensureSyncPrepared()

    init {
        SproutLog.d(TAG, "init ensurePrepared: $prepared")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onPrepare
        if (!prepared) {
            // When not prepared, returning right after finish() skips onPrepared, the enter
            // animation and the keep-screen-on flag; the overridden finish() still applies the
            // exit animation.
            SproutLog.d(TAG, "onCreate not prepared: $prepared")
            ToastUtil.showShort(this, "资源出错，请重试")
            finish()
            return
        }
        SproutLog.d(TAG, "onCreate prepared: $prepared")
        // Runs after super.onCreate, so a subclass can set its content here, and before the
        // transition and window flag are applied.
        onPrepared()

        overridePendingTransition(R.anim.in_anim, R.anim.activity_do_nothing_and_exist)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Called only from onCreate, and only when prepared is true.
     */
    abstract fun onPrepared()


    override fun finish() {
        // The exit animation is set before super.finish(); the same path is taken when onCreate
        // aborts because the page is not prepared.
        overridePendingTransition(R.anim.activity_do_nothing_and_exist, R.anim.out_anim)
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        UmsHelper.onResume(this)
        AppUtil.printMemoryInfo(this)
        SproutLog.i("BaseFlutterActivity", "onResume $this")
    }

    override fun onPause() {
        super.onPause()
        UmsHelper.onPause(this)
        AppUtil.printMemoryInfo(this)
        SproutLog.i("BaseFlutterActivity", "onPause $this")
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, while the window is still usable; the disposables and
        // both dialogs are released afterwards.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
        disposables?.dispose()
        loadingDialog?.dismissDialog()
        commonDialog.dismissDialog()
    }

    /**
     * Every call overwrites every field of the shared dialog, so any argument left at its default
     * resets it. For example, a call that passes only title clears content and buttons left over
     * from an earlier call and restores SmileType.
     */
    fun showCommonDialog(
        title: String? = null,
        content: String? = null,
        highlightTexts: List<String>? = null,
        spannableContent: SpannableStringBuilder? = null, // 假如使用的是SpannableStringBuilder，则传入到此处
        mainButtonText: String? = null,
        subButtonText: String? = null,
        closeButtonVisible: Boolean = false,
        buttonClickedInterface: SproutCommonDialog.ButtonClickedInterface? = null,
        imageType: SproutCommonDialog.ImageType = SproutCommonDialog.ImageType.SmileType,
    ) {
        val dialog = commonDialog
        dialog.title = title
        dialog.content = content
        dialog.highlightTexts = highlightTexts
        dialog.spannableContent = spannableContent
        dialog.mainButtonText = mainButtonText
        dialog.subButtonText = subButtonText
        dialog.buttonClickedListener = buttonClickedInterface
        dialog.showCloseButton = closeButtonVisible
        dialog.imageType = imageType
        // Always uses the same tag with the activity's supportFragmentManager.
        commonDialog.showDialog(this.supportFragmentManager, "SproutFlutterCommonDialog")
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to PermissionHelper after super, so requests made through that helper get
        // their answers here.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults)
    }


    /**
     * 是否可以取消Loading
     */
    open fun isLoadingCancelable() = true

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun setLoading(isLoading: Boolean) {
        // Skips any dialog work while the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) {
            return
        }

        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this, isLoadingCancelable())
        }
        // Only two transitions act: show when nothing is showing and isLoading is true; dismiss
        // and drop the dialog when it is showing and isLoading is false. Any other combination
        // does nothing, so calling setLoading(true) twice shows the dialog once.
        if (!loadingDialog!!.isShowing && isLoading) {
            loadingDialog!!.showDialog()
        } else if (loadingDialog!!.isShowing && !isLoading) {
            loadingDialog!!.dismissDialog()
            loadingDialog = null
        }
    }
}
