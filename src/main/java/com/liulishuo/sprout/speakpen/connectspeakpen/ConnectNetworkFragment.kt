package com.liulishuo.sprout.speakpen.connectspeakpen

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.speakpen.ConnectStep
import com.liulishuo.sprout.base.BaseFragment
import io.reactivex.disposables.Disposable

/**
 * The CONNECT_NETWORK step of the connect flow: sends the chosen network to the pen, finds it in
 * the account's device list, reads its serial number and binds it (the view model's
 * startConfigNetwork). Success closes the flow; a failure says so and offers to search again.
 * The tree has no layout for this step, so the views are built in code.
 */
class ConnectNetworkFragment : BaseFragment() {

    private var disposable: Disposable? = null
    private lateinit var statusView: TextView
    private lateinit var retryButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        statusView = TextView(context).apply {
            gravity = Gravity.CENTER
            text = CONNECTING_TEXT
        }
        retryButton = Button(context).apply {
            text = "重新搜索"
            visibility = View.GONE
        }
        root.addView(statusView)
        root.addView(retryButton)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = activity ?: return
        val viewModel = ViewModelProviders.of(host).get(SpeakPenConnectViewModel::class.java)
        retryButton.setOnClickListener { viewModel.setConnectStep(ConnectStep.FIND_DEVICE) }
        val schedulers = AppSchedulerProvider()
        disposable = runCatching { viewModel.startConfigNetwork(host.applicationContext) }
            .getOrElse { io.reactivex.Observable.error(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .subscribe({
                statusView.text = "点读笔连接成功"
                activity?.finish()
            }, {
                statusView.text = FAILED_TEXT
                retryButton.visibility = View.VISIBLE
            })
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        const val CONNECTING_TEXT = "点读笔连接中…"
        const val FAILED_TEXT = "点读笔连接失败"

        fun newInstance(): ConnectNetworkFragment = ConnectNetworkFragment()
    }
}
