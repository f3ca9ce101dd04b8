package com.liulishuo.sprout.homepage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.main.MainViewModel
import com.liulishuo.sprout.mvi.SimpleCacheRepoRepository
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.utils.SproutLog

/**
 * The main screen the user lands on after login and onboarding: one container showing one of four
 * tabs (study home, course, discover, parent center) and a tab bar to switch between them.
 *
 * It exists because every entry of the program ends here: the login and onboarding screens call
 * [start], the router hands `sprout://native/<tab>` links to [launch], and the tabs' dialogs queue
 * on [MainDialogManager], which lives as long as this screen. On creation it starts
 * [MainViewModel] (launch URL and notification configs).
 *
 * The tab fragments are created by class name through the fragment manager's factory, so that the
 * fragments a rotation or process restore brings back and the ones a tab switch creates come from
 * the same place; a tab whose class is not in the build shows an empty container.
 */
class MainActivity : BaseActivity() {

    /**
     * A tab of the screen: its route (the path of `sprout://native/<tab>`), the fragment it shows,
     * the button that selects it and the dialog queue it owns.
     */
    enum class Tab(val route: String, val fragmentClass: String, val buttonId: Int, val mainTab: MainTab) {
        STUDY(
            PageRouter.homeStudy,
            "com.liulishuo.sprout.homepage.home.ui.HomeFragment",
            R.id.main_tab_study,
            MainTab.STUDY_TAB
        ),
        COURSE(
            PageRouter.homeCourse,
            "com.liulishuo.sprout.course.ui.CourseFragment",
            R.id.main_tab_course,
            MainTab.COURSE_TAB
        ),
        DISCOVER(
            PageRouter.homeDiscovery,
            "com.liulishuo.sprout.homepage.discover.DiscoverFragment",
            R.id.main_tab_discover,
            MainTab.DISCOVER_TAB
        ),
        PARENT_CENTER(
            PageRouter.homeParentCenter,
            "com.liulishuo.sprout.parentcenter.ParentCenterFragment",
            R.id.main_tab_parent_center,
            MainTab.PARENT_CENTER
        );

        companion object {
            /** The tab of a route; an unknown or missing route opens the study tab. */
            fun ofRoute(route: String?): Tab = values().firstOrNull { it.route == route } ?: STUDY
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val EXTRA_TAB = "main_tab_route"
        private const val EXTRA_JUMP = "main_jump"
        private const val EXTRA_URL = "main_url"
        private const val STATE_TAB = "main_current_tab"

        /**
         * Opens the main screen on the study tab, clearing the login/onboarding screens below it.
         * [jump] also opens the launch URL the navigation config gave (cached by [MainViewModel]);
         * [url] is a link to open on top right away (it wins over the launch URL).
         */
        @JvmStatic
        @JvmOverloads
        fun start(activity: Activity, jump: Boolean = false, url: String? = null) {
            val intent = Intent(activity, MainActivity::class.java)
                .putExtra(EXTRA_JUMP, jump)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }

        /** Brings the main screen to the front on the tab of [route] (`/study`, `/course`, ...). */
        @JvmStatic
        fun launch(context: Context, route: String?) {
            val intent = Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_TAB, route)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /** The tab shown now. */
    var currentTab: Tab = Tab.STUDY
        private set

    private lateinit var mainViewModel: MainViewModel

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        MainDialogManager.init(this)
        super.onCreate(savedInstanceState)
        val restored = savedInstanceState?.getString(STATE_TAB)
        selectTab(Tab.ofRoute(restored ?: intent.getStringExtra(EXTRA_TAB)))
        if (savedInstanceState == null) openRequestedLink()
    }

    override fun initData() {
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // The first read of the container starts the view model's initial loads, once.
        mainViewModel.container
    }

    override fun initView() {
        Tab.values().forEach { tab ->
            findViewById<View>(tab.buttonId).setOnClickListener { selectTab(tab) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(EXTRA_TAB)?.let { selectTab(Tab.ofRoute(it)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TAB, currentTab.route)
    }

    /** Switches to the course tab (the weekly report's "go study" button). */
    fun selectCourseTab() = selectTab(Tab.COURSE)

    /**
     * Shows [tab]: its fragment is added once and kept, the others are hidden; then the tab's
     * queued dialogs may show.
     */
    fun selectTab(tab: Tab) {
        currentTab = tab
        Tab.values().forEach { findViewById<View>(it.buttonId).isSelected = it == tab }
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        Tab.values().filter { it != tab }.forEach { other ->
            manager.findFragmentByTag(other.route)?.let { transaction.hide(it) }
        }
        val shown = manager.findFragmentByTag(tab.route)
        if (shown != null) {
            transaction.show(shown)
        } else {
            createFragment(tab)?.let { transaction.add(R.id.main_container, it, tab.route) }
        }
        transaction.commitNowAllowingStateLoss()
        MainDialogManager.showDialogWhenReady(tab.mainTab)
    }

    /** The fragment currently shown, or null when its tab has none. */
    fun currentFragment(): Fragment? = supportFragmentManager.findFragmentByTag(currentTab.route)

    private fun createFragment(tab: Tab): Fragment? = try {
        supportFragmentManager.fragmentFactory.instantiate(classLoader, tab.fragmentClass)
    } catch (e: Exception) {
        SproutLog.e(TAG, "tab ${tab.route} has no fragment: ${e.message}", e)
        null
    }

    /** Opens the link [start] was given, or with `jump` the cached launch URL. */
    private fun openRequestedLink() {
        val url = intent.getStringExtra(EXTRA_URL)
            ?: if (intent.getBooleanExtra(EXTRA_JUMP, false)) {
                SimpleCacheRepoRepository.getCacheValue(MainViewModel.LAUNCH_URL_KEY, "")
            } else {
                null
            }
        intent.removeExtra(EXTRA_URL)
        intent.removeExtra(EXTRA_JUMP)
        if (!url.isNullOrEmpty()) {
            PageRouter.openNativePage(this, url)
        }
    }
}
