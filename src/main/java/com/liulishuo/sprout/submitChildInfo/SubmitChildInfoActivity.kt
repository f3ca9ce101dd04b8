/*
 * Hosts a questionnaire that collects a child's birthday, gender and English basis, one fragment
 * per step, and then submits the result. Construction picks an A/B group, kept in shared
 * preferences, that fixes the order of the three steps in steps, and initView shows the first
 * step. Each fragment reports its answer through a handler callback, which writes into children
 * and then either shows the next step or, after the last one, hands the data on. A user who is not
 * logged in gets UserManager and the launcher; a logged-in user's data goes to the presenter,
 * which answers through the inner SubmitChildInfoView.
 */
package com.liulishuo.sprout.submitChildInfo

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.launcher.CreateLearnPlanActivity
import com.liulishuo.sprout.launcher.LauncherActivity
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.liulishuo.ums.UmsEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.activity_submit_child_info.*

class SubmitChildInfoActivity : BaseActivity(),
        ChildBirthdayFragment.ChildBirthdayHandler,
        ChildEnglishBasisFragment.ChildEnglishBasisHandler,
        ChildGenderFragment.ChildGenderHandler {

    // The view given to the presenter is an inner SubmitChildInfoView bound to this activity; its
    // callbacks drive navigation after submission.
    private var presenter = SubmitChildInfoPresenter(SubmitChildInfoDataSource().resolve() as SubmitChildInfoContract.DataSource, SubmitChildInfoView().resolve() as SubmitChildInfoContract.View)
    // Collects the answers: each handler callback overwrites only its own fields, so answering a
    // step again after going back replaces the earlier value.
    var children: Children = Children("", "", "", -1, 0)

    // Created on first use and bound to the activity lifecycle; each navigation path stops it
    // first, and onDestroy releases it, which creates it there if nothing used it before.
    val player: LingoVideoPlayer by lazy {
        LingoVideoPlayer(context).also {
            it.bindLifecycle(lifecycle)
        }
    }

    // The random group 1 or 2 is kept only when neither stored key below holds a nonzero value.
    private var abTestGroup = (1..2).random()

    // Ordered steps, each a fragment tag paired with a factory; the tag lets showStep reuse an
    // existing fragment and lets currentStepIndex find the position.
    private val steps = mutableListOf<Pair<String, () -> BaseFragment>>()

    companion object {
        private const val abTestOriginType = 1

        fun launch(activity: Activity) {
            activity.runOnUiThread {
                val intent = Intent(activity, SubmitChildInfoActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops the activities already in the task, so
                // this one becomes its root; the zero animation resources suppress the transition.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    init {
        // The activity has no base context while it is constructed; the stores are the application's.
        val lastAbTest = SproutApplication.context!!.sharedPreferences().getInt("LastAbTest", 0)
        if (lastAbTest != 0) {
            abTestGroup = lastAbTest
        }
        // NativeAbTest is read after LastAbTest, so a nonzero NativeAbTest wins; for example,
        // LastAbTest 1 with NativeAbTest 2 gives group 2.
        val nativeAbTest = SproutApplication.context!!.sharedPreferences().getInt("NativeAbTest", 0)
        if (nativeAbTest != 0) {
            abTestGroup = nativeAbTest
        }
        // Any group other than 1 takes the else branch, so a stored 3 yields the v2 order
        // (Birthday, Gender, EnglishBasis) and saves 2 as LastAbTest.
        if (abTestGroup == abTestOriginType) {
            SproutApplication.context!!.sharedPreferences().edit().putInt("LastAbTest", 1).apply()
            steps.add(Pair("EnglishBasis") {
                ChildEnglishBasisFragment.newInstance()
            })
            steps.add(Pair("Birthday") {
                ChildBirthdayFragment.newInstance()
            })
            steps.add(Pair("Gender") {
                ChildGenderFragment.createInstance()
            })
            UmsEvent.sendEvent("get_reg_version", mapOf(
                    "ab_type" to "origin",
                    "device_id" to DeviceUtil.getDeviceId(SproutApplication.context!!)
            ))
            SensorsEventHelper.createSensorEvent("GetRegVersion").addString("ab_type", "origin").track()
        } else {
            SproutApplication.context!!.sharedPreferences().edit().putInt("LastAbTest", 2).apply()
            steps.add(Pair("Birthday") {
                ChildBirthdayFragment.newInstance()
            })
            steps.add(Pair("Gender") {
                ChildGenderFragment.createInstance()
            })
            steps.add(Pair("EnglishBasis") {
                ChildEnglishBasisFragment.newInstance()
            })
            UmsEvent.sendEvent("get_reg_version", mapOf(
                    "ab_type" to "v2",
                    "device_id" to DeviceUtil.getDeviceId(SproutApplication.context!!)
            ))
            SensorsEventHelper.createSensorEvent("GetRegVersion").addString("ab_type", "v2").track()
        }
    }

    override fun initView() {
        iv_has_account.setOnClickListener {
            trackEventWithMap("already_have_accont", mapOf("device_id" to DeviceUtil.getDeviceId(context!!)))
            player.stop()
            startActivity(Intent(this, LauncherActivity::class.java))
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        iv_info_back.setOnClickListener {
            onBackPressed()
            HookActionEvent.trackViewClick(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        showStep(0)
    }

    override fun onGenderSelected(gender: String) {
        children.gender = gender
        submitOrAdvance()
    }

    override fun onBirthdaySet(birthday: String) {
        children.birthday = birthday
        submitOrAdvance()
    }

    override fun onBasisSelected(basis: Int, foundation: Int) {
        children.basis = basis
        children.foundation = foundation
        submitOrAdvance()
    }

    private fun submitOrAdvance() {
        player.stop()
        val currentStep = currentStepIndex()
        // With three steps, index 2 is the last; an index of 0 from the fallback in
        // currentStepIndex advances to step 1.
        if (currentStep >= steps.size - 1) { //the last fragment
            if (!UserManager.isLoggedIn()) {
                UserManager.children = children
                LauncherActivity.start(this)
            } else {
                // Takes the first four characters of the last user's login, so login "abc123"
                // gives "llskid_abc1"; a shorter login is used whole, and a missing user or login
                // gives "llskid_0001".
                children.nick = "llskid_" + (UserManager.getLastUser()?.login?.take(4)
                        ?: "0001")
                presenter.submit(children)
            }
        } else {
            showStep(currentStep + 1)
        }
    }

    private fun showStep(step: Int) {
        updateNavigationButtons(step)
        val (tag, fragmentCreator) = steps[step]
        // A fragment the manager still holds under this tag, such as one kept on the back stack,
        // is reused with its state; otherwise the factory builds a new one.
        val fragment = supportFragmentManager.findFragmentByTag(tag)
                ?: fragmentCreator()
        val fragmentTransaction = supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.in_anim, R.anim.out_anim)
                .replace(R.id.fragment_content, fragment, tag)
        // The first step is not put on the back stack, so Back on step 0 falls through to the
        // activity's default handling, while Back on a later step returns to the previous
        // fragment.
        if (step != 0) {
            fragmentTransaction.addToBackStack(null)
        }
        // Allows the commit even after the activity state has been saved, at the cost of losing
        // this change if that state is restored.
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun currentStepIndex(): Int {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_content)
        for ((index, step) in steps.withIndex()) {
            if (fragment == supportFragmentManager.findFragmentByTag(step.first)) {
                return index
            }
        }
        // Falls back to the first step when the container is empty or holds a fragment under none
        // of the step tags.
        return 0
    }

    private fun updateNavigationButtons(step: Int) {
        iv_has_account.apply {
            // The account shortcut shows only on the first step and only for a logged-in user; the
            // back arrow is hidden there because step 0 has no back-stack entry to pop.
            visibility = if (step == 0 && UserManager.isLoggedIn()) View.VISIBLE else View.GONE
        }
        iv_info_back.apply {
            visibility = if (step == 0) View.GONE else View.VISIBLE
        }
    }

    override fun onBackPressed() {
        player.stop()
        super.onBackPressed()
        // Runs after the default handling so the buttons match the fragment now in the container.
        updateNavigationButtons(currentStepIndex())
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }

    inner class SubmitChildInfoView : SubmitChildInfoContract.View {

        override lateinit var presenter: SubmitChildInfoContract.Presenter

        override fun onSubmitSuccess() {
            val currentUser = UserManager.getCurrentUser()
            // user_id is null when there is no current user; oaid is added below only when it is
            // non-empty.
            val params = mutableMapOf(
                    "category" to "login",
                    "page_name" to "name",
                    "device_id" to DeviceUtil.getDeviceId(this@SubmitChildInfoActivity),
                    "user_id" to currentUser?.id
            )
            if (!TextUtils.isEmpty(UmsHelper.getOAID(this@SubmitChildInfoActivity.context))) {
                params["oaid"] = UmsHelper.getOAID(this@SubmitChildInfoActivity.context)
            }
            UmsEvent.sendEvent("register_success", params)
            CreateLearnPlanActivity.start(this@SubmitChildInfoActivity)
        }

        override fun onSubmitFinished() {
            MainActivity.start(this@SubmitChildInfoActivity, true)
        }

        override fun showError(message: String) {
            ToastUtil.showShort(context, message)
            // A failed submission also logs the user out once the message has been shown.
            UserManager.logout()
        }

        override fun setLoading(loading: Boolean) {
            this@SubmitChildInfoActivity.setLoading(loading)
        }
    }

    override fun getLayoutId() = R.layout.activity_submit_child_info
}
