package com.liulishuo.sprout.speakpen.connectspeakpen

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esp.iot.blufi.communiation.BlufiConfigureParams
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.speakpen.ConnectStep

/**
 * The SELECT_WIFI step of the connect flow: lists the Wi-Fi networks the phone last scanned;
 * tapping one asks for its password, keeps the configuration in the flow's view model and moves
 * on to CONNECT_NETWORK. The tree has no layout for this step, so the views are built in code.
 */
class SelectWiFiFragment : BaseFragment() {

    private var viewModel: SpeakPenConnectViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val networks = scanResults(context)
        root.addView(TextView(context).apply {
            gravity = Gravity.CENTER
            text = if (networks.isEmpty()) "未找到可用的 Wi-Fi" else "请选择点读笔要连接的 Wi-Fi"
        })
        root.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = WiFiAdapter(networks).apply {
                setOnWifiItemClickListener(object : OnWifiItemClickListener {
                    override fun onWifiItemClick(scanResult: ScanResult) {
                        askPassword(scanResult)
                    }
                })
            }
        })
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { viewModel = ViewModelProviders.of(it).get(SpeakPenConnectViewModel::class.java) }
    }

    @SuppressLint("MissingPermission")
    private fun scanResults(context: Context): List<ScanResult> {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return runCatching { wifiManager?.scanResults.orEmpty() }.getOrDefault(emptyList())
            .filter { !it.SSID.isNullOrEmpty() }
            .distinctBy { it.SSID }
    }

    private fun askPassword(scanResult: ScanResult) {
        val context = context ?: return
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(context)
            .setTitle(scanResult.SSID.replace("\"", ""))
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // The network as the list shows it, and the typed password, for the pen to join.
                viewModel?.setConfigureParams(BlufiConfigureParams().apply {
                    staSSID = scanResult.SSID.replace("\"", "")
                    staPassword = input.text.toString()
                })
                viewModel?.setConnectStep(ConnectStep.CONNECT_NETWORK)
            }
            .show()
    }

    companion object {
        fun newInstance(): SelectWiFiFragment = SelectWiFiFragment()
    }
}
