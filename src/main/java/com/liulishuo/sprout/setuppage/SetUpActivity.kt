/*
 * Runs the settings screen. Click and switch listeners open other screens or web pages, check for
 * updates, clear caches, log out, and toggle two switches. The personalised-recommendation switch
 * is saved straight to app preferences under "custom_recommend_status". The daily-reminder switch
 * is compared with GlobalConstants.studyAlarmState, an ordinal of StudyAlarmState. A change is
 * sent to the presenter only on logout or in onDestroy, and only when the switch and the stored
 * state differ. The presenter is built when the activity is constructed and is started on every
 * onStart.
 */
package com.liulishuo.sprout.setuppage

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.R
import com.liulishuo.sprout.analytics.UmsAnalytics
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.jsbridge.CheckNotificationPermission
import com.liulishuo.sprout.jsbridge.CheckPermissionParam
import com.liulishuo.sprout.jsbridge.ICheckPermission
import com.liulishuo.sprout.jsbridge.PermissionStatus
import com.liulishuo.sprout.update.UpdateManager
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DexterPermissionHelper
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.MiniMusicManager
import com.liulishuo.sprout.view.SwitchView
import com.liulishuo.sprout.web.WebActivityHelper
import kotlinx.android.synthetic.main.activity_setup.*

class SetUpActivity : BaseActivity(), ClearCacheSelectDialog.clearSelectInterface,
    View.OnClickListener, SwitchView.OnCheckedChangeListener {

    // Receives the presenter's result for an alarm change. HIDE counts as a failure, and the toast
    // picks its open-failed or close-failed message from the switch's current position. Any other
    // state is stored as its ordinal, so the next updateDailyRemind compares against it.
    inner class SetUpView : SetUpContract.View {
        override lateinit var presenter: SetUpContract.Presenter

        override fun setStudyAlarmState(studyAlarmState: StudyAlarmState) {
            if (studyAlarmState == StudyAlarmState.STUDY_ALARM_STATE_HIDE) {
                if (switch_daily_learn_remind.isChecked)
                    ToastUtil.showShort(this@SetUpActivity, getString(R.string.string_study_alarm_open_failed))
                else
                    ToastUtil.showShort(this@SetUpActivity, getString(R.string.string_study_alarm_close_failed))
            } else {
                GlobalConstants.studyAlarmState = studyAlarmState.ordinal
            }
        }

        override fun showMessage(msg: String) {

        }

        override fun setLoading(loading: Boolean) {
            this@SetUpActivity.setLoading(loading)
        }
    }

    // Only the ordinals (0, 1, 2) are kept in GlobalConstants.studyAlarmState, so reordering these
    // constants would change the meaning of stored values.
    enum class StudyAlarmState {
        STUDY_ALARM_STATE_CLOSE, STUDY_ALARM_STATE_OPEN, STUDY_ALARM_STATE_HIDE
    }

    companion object {
        public const val SHOW_DAILY_LEARNING_REMIND_KEY = "SHOW_DAILY_LEARNING_REMIND"
    }

    // Built during construction, before onCreate. SetUpView is an inner class, so the view the
    // presenter calls back into is bound to this activity instance.
    private val presenter: SetUpContract.Presenter =
        SetUpPresenter(SetUpDataSource().resolve() as SetUpContract.DataSource,
            SetUpView().resolve() as SetUpContract.View).resolve() as SetUpContract.Presenter


    // Set when logout is confirmed, so onDestroy does not send the reminder change a second time
    // after showExitDialog already did.
    private var loggingOut = false

    override fun getLayoutId(): Int {
        return R.layout.activity_setup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(MiniMusicManager) { bindMiniPlayer() }
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun initData() {
        super.initData()

        loadCustomRecommendStatus()
        trackPage("setting", "setting_page")
    }

    override fun initView() {
        super.initView()
        switch_custom_recommend.onCheckedChangeListener = this
        view_for_clearcache_click.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_exit.setOnClickListener(this)
        // The update entry is hidden for Huawei or Google builds; its click listener is still
        // attached below.
        if (Config.isHuawei(this) || Config.isGoogle(this)) {
            view_for_update_click.setVisibility(View.GONE)
        }
        view_for_update_click.setOnClickListener(this)
        view_for_appInfo_click.setOnClickListener(this)
        view_for_about.setOnClickListener(this)
        view_for_teacher_publicity.setOnClickListener(this)
        view_for_cancel_account.setOnClickListener(this)
        switch_daily_learn_remind.onCheckedChangeListener = this
        view_for_advanced_setup.setOnClickListener(this)
        view_policy_inform_personal.setOnClickListener(this)
        view_policy_inform_thirdparty.setOnClickListener(this)
        // Applies the stored alarm state: HIDE removes the whole reminder row, OPEN and CLOSE set
        // the switch. Any other stored value leaves the switch untouched.
        when (GlobalConstants.studyAlarmState) {
            StudyAlarmState.STUDY_ALARM_STATE_HIDE.ordinal -> view_daily_learning_remind.visibility = View.GONE
            StudyAlarmState.STUDY_ALARM_STATE_OPEN.ordinal -> switch_daily_learn_remind.setChecked(true)
            StudyAlarmState.STUDY_ALARM_STATE_CLOSE.ordinal -> switch_daily_learn_remind.setChecked(false)
        }
        // The status event fires only when the reminder row is shown.
        if (GlobalConstants.studyAlarmState != StudyAlarmState.STUDY_ALARM_STATE_HIDE.ordinal) {
            trackEvent("show_daily_notification_status")
        }

        // The row shows only on the gray channel; tapping it opens a dialog telling the user to
        // uninstall and reinstall from the app store.
        view_for_gray_back_normal.setVisibility(if (UpdateManager.isGrayChannel(this)) View.VISIBLE else View.GONE)

        view_for_gray_back_normal.setOnClickListener {
            AlertDialog.Builder(this@SetUpActivity)
                .setTitle("提醒")
                .setMessage("请卸载APP，重新从应用商店安装~")
                .setCancelable(true)
                .setNegativeButton("知道了") { dialogInterface, i -> dialogInterface.cancel() }
                .create()
                .show()
        }
    }

    // Dispatches by view id; a null view matches no branch and does nothing.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.view_for_clearcache_click -> {
                trackEvent("click_cache")
                ClearCacheSelectDialog.newInstance().setClearSelectListener(this)
                    .show(supportFragmentManager, "selectClearCacheDialog")
            }
            R.id.tv_exit -> {
                trackEvent("click_logout")
                showExitDialog()
            }
            R.id.iv_back -> {
                finish()
            }
            R.id.view_for_update_click -> {
                showUpdateDialog(this)
            }
            R.id.view_for_about -> {
                trackEvent("about")
                startActivity(Intent(context, AboutActivity::class.java))
            }
            R.id.view_for_teacher_publicity -> {
                trackEvent("click_check_teacher_info")
                val url = SproutAppConfig.Route.getTeacherPublicityUrl()
                SproutLog.d("SetUpActivity","url:$url")
                WebActivityHelper.launch(url, this)

            }
            R.id.view_for_cancel_account -> {
                val url = SproutAppConfig.getAccountCancellation()
                // When no cancellation URL is returned, the tap does nothing.
                url?.let {
                    WebActivityHelper.launch(url, this)
                }
            }
            R.id.view_for_advanced_setup -> {
                startActivity(Intent(context, AdvancedSetupActivity::class.java))
            }
            R.id.view_for_appInfo_click -> {
                trackEvent("click_app_info_detection")
                startActivity(Intent(context, AppInfoActivity::class.java))
            }
            R.id.view_policy_inform_personal -> {
                trackEvent("click_policy_inform_personal")
                SproutLog.d("policy inform personal", SproutAppConfig.Route.getPolicyInformPersonalUrl())
                val url = SproutAppConfig.Route.getPolicyInformPersonalUrl()
                WebActivityHelper.launch(url, context as BaseActivity)
            }
            R.id.view_policy_inform_thirdparty -> {
                trackEvent("click_policy_inform_thirdparty")
                SproutLog.d("policy inform thirdparty", SproutAppConfig.Route.getPolicyInformThirdpartyUrl())
                val url = SproutAppConfig.Route.getPolicyInformThirdpartyUrl()
                WebActivityHelper.launch(url, context as BaseActivity)
            }
        }
    }

    // With storage permission already granted, the version check runs at once. Otherwise
    // permission is requested and the check runs only after it is granted; a denial does nothing.
    private fun showUpdateDialog(context: Context) {
        if (DexterPermissionHelper.hasStoragePermissions(context)) {
            UpdateManager.checkNewVersion(context, false)
        } else {
            DexterPermissionHelper.requestStoragePermission((context as Activity),
                object : DexterPermissionHelper.PermissionsCheckListener {
                    override fun onGranted(requestCode: Int) {
                        UpdateManager.checkNewVersion(context, false)
                    }

                    override fun onDenied(requestCode: Int) {
                    }
                })
        }
    }


    // Both switches call this listener and are told apart by view id; a null view is ignored.
    override fun onCheckedChanged(view: SwitchView?, isChecked: Boolean) {
        when (view?.id) {
            R.id.switch_custom_recommend -> {
                // Turning recommendations off asks for confirmation first. Cancelling, whether
                // through the "think again" button (which calls cancel) or by dismissing the
                // dialog, turns the switch back on and saves true. Confirming saves false and
                // leaves the switch off.
                if (!isChecked) {
                    AlertDialog.Builder(this)
                        .setTitle("关闭个性化内容推荐")
                        .setOnCancelListener {
                            switch_custom_recommend.setChecked(true) // 重新打开
                            context.appPreferences()
                                .edit().putBoolean("custom_recommend_status", true).apply()
                        }
                        .setNegativeButton(
                            "我再想想"
                        ) { dialog, which ->
                            dialog.cancel()
                        }
                        .setPositiveButton(
                            "确认关闭"
                        )
                        { dialog, which ->
                            context.appPreferences().edit().putBoolean("custom_recommend_status", false)
                                .apply()
                        }
                        .setMessage("关闭个性化内容推荐后，我们会基于内容热度等非个性化因素向您展示内容，您可能会被推送您不感兴趣甚至不喜欢的内容，导致影响您的学习体验")
                        .show()
                } else {
                    // Turning recommendations on is saved at once, with no dialog.
                    context.appPreferences().edit().putBoolean("custom_recommend_status", true).apply()
                }
            }
            R.id.switch_daily_learn_remind -> {
                trackEvent("click_daily_notification")
                // Only switching the reminder on needs a notification permission check, passed
                // isByHooker = true. In either direction the change reaches the presenter later,
                // through updateDailyRemind.
                if (isChecked) {
                    checkNotificationPermission(true)
                }
            }
        }
    }

    // Called back by ClearCacheSelectDialog on confirm. Cache and user-data clearing run between
    // the two setLoading calls, and the toast follows once both calls return.
    override fun clearCache() {
        trackEvent("click_cache_ok")
        //清除缓存
        setLoading(true)
        FileUtils.clearAllCaches(this)
        FileUtils.clearUserData(this)
        setLoading(false)
        ToastUtil.showShort(this, getString(R.string.cancle_clean))
    }

    // Called when the clear-cache dialog is cancelled; only the event is tracked.
    override fun dismiss() {
        trackEvent("click_cache_cancel")
    }

    // On confirm, the pending reminder change is sent before presenter.logout() runs, and
    // loggingOut stops onDestroy from sending it again. The analytics user id is then cleared.
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.be_sure_to_exit))
        builder.setPositiveButton(getString(R.string.confirm)) { dialog, which ->
            FileUtils.clearFlutterAssets(this)
            loggingOut = true
            updateDailyRemind()
            presenter.logout()
            dialog.dismiss()
            UmsAnalytics.setUserId("")
        }
        builder.setNegativeButton(getString(R.string.cancle),
            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        builder.create().showDialog()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Rechecks notification permission on every resume with isByHooker false, so a permission
        // rejected in the meantime turns the reminder switch off.
        checkNotificationPermission()
    }


    override fun onDestroy() {
        // Sends any reminder change made on this screen unless logout has already sent it.
        if (!loggingOut) {
            updateDailyRemind()
        }
        super.onDestroy()
    }

    // Calls the presenter only when the switch disagrees with the stored state. For example,
    // stored OPEN (1) with the switch off sends setStudyAlarm(false), while stored CLOSE (0) with
    // the switch off sends nothing. Stored HIDE never matches either condition, so no call is
    // made.
    private fun updateDailyRemind() {
        if (GlobalConstants.studyAlarmState == StudyAlarmState.STUDY_ALARM_STATE_OPEN.ordinal && !switch_daily_learn_remind.isChecked
            ||
            GlobalConstants.studyAlarmState == StudyAlarmState.STUDY_ALARM_STATE_CLOSE.ordinal && switch_daily_learn_remind.isChecked
        ) {
            presenter.setStudyAlarm(switch_daily_learn_remind.isChecked)
        }
    }

    private fun checkNotificationPermission(isByHooker: Boolean = false) {
        notificationChecker.checkPermission(CheckPermissionParam(isByHooker),this, object : ICheckPermission.CheckPermissionCallBack {
            override fun onPermissionStatus(status: PermissionStatus) {
                // Only a Reject status changes the UI, by unchecking the reminder switch; any
                // other status leaves it as it is.
                if (status == PermissionStatus.Reject) {
                    switch_daily_learn_remind.setChecked(false)
                }
            }
        })
    }

    // Shared by every permission check on this screen, from onResume and from the reminder switch.
    private val notificationChecker = CheckNotificationPermission()

    private fun loadCustomRecommendStatus() {
        // Recommendations count as enabled when the key has never been saved.
        val isEnabled = context.appPreferences().getBoolean("custom_recommend_status", true)
        switch_custom_recommend.setChecked(isEnabled)
    }


}
