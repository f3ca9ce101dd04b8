/*
 * Shows the parent-center tab as a RecyclerView list filled by a presenter that talks back through
 * the inner PatriarchView. The fragment asks for all page data when its view is created or refresh
 * is called, and for user info on reshow. PatriarchView answers by rebuilding the adapter,
 * toggling loading on a BaseActivity host, or opening speak-pen screens. Mobile binding is a
 * chain: loadEarliestAixOrder, then showEarliestAixOrder starts the bind flow with request code 2,
 * then onActivityResult writes the new token and mobile onto the current user. Pending bind flows
 * are held until onDestroy clears them.
 */
package com.liulishuo.sprout.parentcenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.rootCause
import com.liulishuo.russell.ui.real_name.authenticationResult
import com.liulishuo.russell.ui.real_name.bindMobile
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.flutter.FlutterDispatcher
import com.liulishuo.sprout.homepage.base.MainBaseFragment
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.parentcenter.contract.ParentCenterContract
import com.liulishuo.sprout.parentcenter.contract.ParentCenterPresenter
import com.liulishuo.sprout.russell.RetrofitErrorHelper
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.russell.russellExceptionMessage
import com.liulishuo.sprout.speakpen.SpeakPenDetailActivity
import com.liulishuo.sprout.speakpen.connectspeakpen.SpeakPenConnectActivity
import com.liulishuo.sprout.speakpen.manager.SpeakPenManager
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.thanossdk.ThanosFragmentLifeCycle
import com.liulishuo.thanossdk.utils.FragmentUtil
import com.liulishuo.thanossdk.utils.TimeUtils
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

class ParentCenterFragment : MainBaseFragment() {

    /**
     * Built once per fragment instance around a new PatriarchView, so every presenter callback
     * reaches this fragment's adapter and views.
     */
    private val presenter: ParentCenterContract.Presenter =
        ParentCenterPresenter(PatriarchView()).resolve() as ParentCenterContract.Presenter

    /**
     * Null until the presenter delivers a center model, so notify calls made before then do
     * nothing; each delivery replaces it with a new instance.
     */
    private var adapter: ParentCenterAdapter? = null

    /**
     * Holds the cancel handles of bind-mobile flows started in showEarliestAixOrder.
     */
    private val bindMobileSubscriptions = CompositeSubscription()

    /**
     * Request code sent along with the Flutter baby-info page.
     */
    private val babyInfoRequestCode = 100

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_patriarch, container, false)
        // Only a real fragment is passed to the Thanos lifecycle hook, with a timestamp in
        // microseconds, and the view it returns is used.
        return if (FragmentUtil.isFragment(this)) {
            ThanosFragmentLifeCycle.onCreateView(this, TimeUtils.currentTimeMicros(),
                thanos_random_page_id_fragment_sakurajiang, fragmentView)
        } else {
            fragmentView
        }
    }

    override fun onReshow() {
        presenter.refreshUserInfo()
    }

    override val mainTab: MainTab
        get() = MainTab.PARENT_CENTER

    override fun onDestroy() {
        // Unsubscribes every pending bind-mobile flow, so its callbacks cannot start activities
        // from a destroyed fragment.
        bindMobileSubscriptions.clear()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackPage("home", "my")
        // Page data is requested again on every view creation.
        presenter.getPageAllData()
        requireView().findViewById<RecyclerView>(R.id.rv_parent_center).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Titles change only while the first row is still at least partly on screen; once
                // it scrolls fully off, they keep their last state. With 10dp at 30px, a top of
                // -31 shows the centered title and -29 shows the left one.
                if (firstVisibleItemPosition == 0) {
                    // Swap the left and centered titles once the first item scrolls 10dp out of view
                    val firstView = layoutManager.findViewByPosition(firstVisibleItemPosition) ?: return
                    requireView().findViewById<TextView>(R.id.tv_title_left).visibility =
                        if (firstView.top < -DensityUtil.dip2px(context, 10f)
                        ) View.GONE else View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_title_center).visibility =
                        if (firstView.top < -DensityUtil.dip2px(context, 10f)
                        ) View.VISIBLE else View.GONE
                }


            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result of the bind-mobile flow launched from showEarliestAixOrder.
            2 -> {
                if (data != null) {
                    // blockingGet waits on the calling thread for the stored user; when there is
                    // none, nothing is updated.
                    val user = UserManager.getUserMaybe().blockingGet()
                    user?.apply {
                        // The token becomes the result's access token, or null if the result has
                        // none. The mobile is replaced only when non-blank, so a mobile of only
                        // spaces keeps the old number.
                        token = data.authenticationResult?.accessToken
                        data.authenticationResult?.mobile?.takeIf {
                            it.trim().isNotEmpty()
                        }?.let {
                            bind?.mobile = it
                        }
                        UserManager.setCurrentUser(this)
                        // Only the tail row, which shows the number, is rebound: it is the last
                        // row of either list. Other rows keep showing the previous user data.
                        adapter?.let { it.notifyItemChanged(it.itemCount - 1) }
                    }
                }
            }
            else -> return
        }
    }

    fun openBabyInfo() {
        // Opens the Flutter baby-info page with the current user serialized as JSON; nothing opens
        // while the fragment is detached.
        trackEvent("click_photo")
        context?.apply {
            FlutterDispatcher.dispatch(this,
                "/MinePage/BabyInfo",
                mapOf("userInfo"
                        to JsonHelper.toJson(UserManager.getUserMaybe().blockingGet())),
                babyInfoRequestCode
            )
        }
    }

    /**
     * SpeakPenManager is initialized with the application context before the presenter binds the
     * pen; returns null when detached.
     */
    fun setupPresenter() = context?.let {
        SpeakPenManager.init(SproutApplication.instance.applicationContext)
        presenter.bindSpeakPen(it)
    }

    fun refresh() {
        presenter.getPageAllData()
    }

    /**
     * Banner and grid rows report their events only while this tab is what the user sees: the
     * list also binds its rows when data arrives behind another tab.
     */
    fun isEventEnabled(): Boolean = isVisibleToUser()


    private fun bindCenterModel(value: PatriarchCenterModel?, isError: Boolean) {
        // Each call builds a new adapter and a new layout manager, so the list starts again from
        // the top whenever data arrives.
        adapter = ParentCenterAdapter(this, context, value, isError)
        requireView().findViewById<RecyclerView>(R.id.rv_parent_center).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_parent_center).adapter = adapter
    }


    /**
     * Starts the mobile-binding chain; the presenter answers through showEarliestAixOrder.
     */
    fun loadEarliestAixOrder() {
        presenter.fetchEarliestAixOrder(requireContext())
    }

    /**
     * Toasts a bind failure: a cancelled login, even when wrapped in a ProcessorException, gets
     * the cancel text. Otherwise the toast shows the russell message, else the REST error of the
     * root cause, else an empty string.
     */
    private fun showErrorToast(context: Context, e: Throwable) {
        var target = e
        if (target is ProcessorException) {
            target = target.rootCause() ?: e
        }
        if (target is LoginCancelled) {
            ToastUtil.showShortResource(context, R.string.cancel_bind_phone)
        } else {
            // The message lookup starts from the original exception; only the REST fallback
            // unwraps the root cause.
            var errorMessage: String? = e.russellExceptionMessage(context)
            if (errorMessage == null) {
                var th: Throwable = e
                if (e is ProcessorException) {
                    e.rootCause()?.let {
                        th = it
                    }
                }
                errorMessage = RetrofitErrorHelper.getRestError(th).error
            }
            ToastUtil.showShort(context, errorMessage ?: "")
        }
    }

    inner class PatriarchView : ParentCenterContract.View {
        override lateinit var presenter: ParentCenterContract.Presenter

        /**
         * Only redraws the current adapter; it has no effect before the first showCenterModel.
         */
        override fun showContent() {
            adapter?.notifyDataSetChanged()
        }

        override fun showBindSuccess() {
            // An already bound pen opens its detail screen; otherwise the connect screen opens.
            if (SpeakPenManager.isBindSpeakPen) {
                startActivity(Intent(context, SpeakPenDetailActivity::class.java))
            } else {
                startActivity(Intent(context, SpeakPenConnectActivity::class.java))
            }
        }

        override fun showEarliestAixOrder(order: EarliestAixOrder) {
            SproutLog.d("getEarliestAixOrderSuccess", "order:$order")
            val user = UserManager.getUserMaybe().blockingGet()
            val mobile = user?.bind?.mobile
            // A user who has a mobile and whose order has courseStartExceedsLimit only sees a
            // toast. In every other case the bind flow starts, even if a mobile is already stored.
            if (mobile != null && order.courseStartExceedsLimit) {
                ToastUtil.showShort(requireContext(), "您已成功绑定手机号")

            } else {
                // bindMobile returns an unsubscribe function, wrapped as a Subscription so
                // onDestroy can cancel it; a missing API token is passed as an empty string.
                val unsubscribe =
                    SproutLogin.bindMobile(
                        requireContext(),
                        Api.getToken() ?: "",
                        { e -> showErrorToast(requireContext(), e) },
                        {
                            // Request code 2 routes the bind result to onActivityResult's update
                            // branch.
                            startActivityForResult(it, 2)
                        })
                bindMobileSubscriptions.add(Subscriptions.create(unsubscribe))
            }
        }

        override fun showCenterModel(value: PatriarchCenterModel?, isError: Boolean) {
            bindCenterModel(value, isError)
        }

        override fun setLoading(visible: Boolean) {
            // Loading is shown only when the host is a BaseActivity; other hosts ignore it.
            val activity = activity
            if (activity is BaseActivity) {
                activity.setLoading(visible)
            }
        }
    }
}
