/*
 * Base for app screens. onCreate sets the opening animation, applies getLayoutId(), then runs
 * initData before initView; finish plays the closing animation. It lazily owns a loading dialog,
 * one reusable common dialog and a CompositeDisposable, and onDestroy tears all three down. Page
 * analytics state is set through trackPage or trackPageWithMap and reported on every onResume.
 * Each event merges its own params into a copy of that state, so events never change it.
 */
package com.liulishuo.sprout.base

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.brick.model.NameValueString
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.LoadingDialog
import com.liulishuo.sprout.view.SproutCommonDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity(), BaseViewFunction {

    /**
     * One dialog, built with empty placeholders; showCommonDialog overwrites its fields before
     * each show. onDestroy touches it, which creates it even if it was never shown.
     */
    private val commonDialog by lazy {
        SproutCommonDialog.newInstance(ArrayList(),
                "",
                "",
                null,
                "",
                "",
                false,
                SproutCommonDialog.ImageType.SmileType,
                null
        )
    }
    /**
     * The activity itself as a Context, for subclasses.
     */
    protected val context: Context by lazy { this@BaseActivity }

    /**
     * Created on the first setLoading call and set back to null when hidden, so the next show
     * builds a fresh dialog. Only this class assigns it.
     */
    var loadingDialog: LoadingDialog? = null
        private set
    /**
     * Stays null until addDisposable receives its first non-null disposable.
     */
    private var compositeDisposable: CompositeDisposable? = null

    val appCompatActivity: AppCompatActivity
        get() = this

    /**
     * While this is empty, no page view is reported.
     */
    private var pageName = ""
    private var category = ""
    /**
     * Accumulates across tracking calls; earlier entries stay unless a later call writes the same
     * key.
     */
    private var umsParams = HashMap<String, String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.in_anim, R.anim.activity_do_nothing_and_exist)
        // The layout exists before the subclass hooks run, and data setup runs before view setup.
        setContentView(getLayoutId())
        initData()
        initView()
    }

    override fun finish() {
        overridePendingTransition(R.anim.activity_do_nothing_and_exist, R.anim.out_anim)
        super.finish()
    }

    open fun initData() {}

    open fun initView() {}

    override fun onResume() {
        super.onResume()
        UmsHelper.onResume(this)
        AppUtil.printMemoryMsg(this)
        SproutLog.i("BaseActivity", "onResume $this")
        // Reports on every resume, including returns from other screens, but only after a page
        // name has been set.
        reportPageView()
    }

    override fun onPause() {
        super.onPause()
        UmsHelper.onPause(this)
        AppUtil.printMemoryMsg(this)
        SproutLog.i("BaseActivity", "onPause $this")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every subscription registered through addDisposable.
        compositeDisposable?.dispose()
        loadingDialog?.dismissDialog()
        commonDialog.dismissDialog()
    }

    abstract fun getLayoutId(): Int

    /**
     * Does nothing once the activity is finishing or destroyed; isDestroyed needs API 17, hence
     * the annotation. Calling true twice shows the dialog once. Calling false dismisses the dialog
     * and drops it. Calling false with no dialog still creates an unshown one and keeps it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun setLoading(isLoading: Boolean) {
        if (isFinishing || isDestroyed) {
            return
        }
        val dialog = loadingDialog ?: LoadingDialog(this, shouldShowLoading()).also {
            loadingDialog = it
        }
        when {
            !dialog.isShowing && isLoading -> loadingDialog?.showDialog()
            dialog.isShowing && !isLoading -> {
                loadingDialog?.dismissDialog()
                loadingDialog = null
            }
        }
    }

    /**
     * Passed to the LoadingDialog constructor, and read only when a new dialog is created.
     */
    open fun shouldShowLoading() = true

    /**
     * Every call resets all fields of the shared dialog, so omitted arguments fall back to their
     * defaults, not to earlier values. The dialog is then shown under the tag SproutCommonDialog.
     */
    fun showCommonDialog(title: String? = null,
                         content: String? = null,
                         highlightTexts: List<String>? = null,
                         spannableContent: SpannableStringBuilder? = null,
                         mainButtonText: String? = null,
                         subButtonText: String? = null,
                         showCloseButton: Boolean = false,
                         buttonClickedListener: SproutCommonDialog.ButtonClickedInterface? = null,
                         imageType: SproutCommonDialog.ImageType = SproutCommonDialog.ImageType.SmileType) {

        commonDialog.apply {
            this.title = title
            this.content = content
            this.highlightTexts = highlightTexts
            this.spannableContent = spannableContent
            this.mainButtonText = mainButtonText
            this.subButtonText = subButtonText
            this.buttonClickedListener = buttonClickedListener
            this.showCloseButton = showCloseButton
            this.imageType = imageType
        }.showDialog(supportFragmentManager, "SproutCommonDialog")
    }

    /**
     * Null is ignored; the composite is created on the first real disposable.
     */
    fun addDisposable(disposable: Disposable?) {
        if (disposable != null) {
            if (compositeDisposable == null) {
                compositeDisposable = CompositeDisposable()
            }
            compositeDisposable!!.add(disposable)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to PermissionHelper after the default handling.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * category and page_name are written first, so a param with either name overrides them. For
     * example, passing page_name=X stores X in the map, while the pageName field keeps the
     * argument.
     */
    protected fun trackPage(category: String, pageName: String, vararg params: NameValueString) {
        this.category = category
        this.pageName = pageName
        this.umsParams["category"] = category
        this.umsParams["page_name"] = pageName
        for (pair in params) {
            this.umsParams[pair.name] = pair.value
        }
    }

    /**
     * Same as trackPage, but takes a map; a null or empty map adds nothing extra.
     */
    protected fun trackPageWithMap(category: String, pageName: String, map: Map<String, String>?) {
        this.category = category
        this.pageName = pageName
        this.umsParams["category"] = category
        this.umsParams["page_name"] = pageName
        if (map != null && !map.isEmpty()) {
            for ((key, value) in map) {
                umsParams[key] = value
            }
        }
    }

    /**
     * A shallow copy, so changes made while building an event leave the stored params untouched.
     */
    private fun cloneUmsParams(): HashMap<String, String> = umsParams.clone() as HashMap<String, String>

    fun reportPageView() {
        if (!TextUtils.isEmpty(pageName)) {
            UmsHelper.trackPage(pageName, category, cloneUmsParams())
        }

    }

    /**
     * Event params sit on top of a copy of the page params. For example, with a stored category=A,
     * passing category=B sends B for this event only, and A stays stored.
     */
    fun trackEvent(action: String, vararg params: NameValueString) {
        val clonedMap = cloneUmsParams()
        for (pair in params) {
            clonedMap[pair.name] = pair.value
        }
        UmsHelper.trackAction(action, clonedMap)
    }

    /**
     * Keys in umsMap override page params for this event only.
     */
    fun trackEventWithMap(action: String, umsMap: Map<String, String>) {
        val clonedMap = cloneUmsParams()
        if (!umsMap.isEmpty()) {
            for ((key, value) in umsMap) {
                clonedMap[key] = value
            }
        }
        UmsHelper.trackAction(action, clonedMap)
    }
}
