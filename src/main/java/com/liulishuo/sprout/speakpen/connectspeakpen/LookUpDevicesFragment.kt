package com.liulishuo.sprout.speakpen.connectspeakpen

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.speakpen.ConnectStep

/**
 * The FIND_DEVICE step of the connect flow: scans Bluetooth LE for [SCAN_MILLIS] and lists the
 * named devices found; tapping one keeps it in the flow's view model and moves on to SELECT_WIFI.
 * When the scan finds nothing (or Bluetooth cannot scan), it says so and offers a new scan. The
 * tree has no layout for this step, so the views are built in code.
 */
class LookUpDevicesFragment : BaseFragment() {

    private var viewModel: SpeakPenConnectViewModel? = null
    private val handler = Handler(Looper.getMainLooper())
    private val found = LinkedHashMap<String, BluetoothDevice>()
    private var scanning = false

    private lateinit var statusView: TextView
    private lateinit var listView: LinearLayout
    private lateinit var retryButton: Button

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            if (device.name.isNullOrEmpty() || found.containsKey(device.address)) return
            found[device.address] = device
            addDeviceRow(device)
        }

        override fun onScanFailed(errorCode: Int) {
            finishScan()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        statusView = TextView(context).apply { gravity = Gravity.CENTER }
        listView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        retryButton = Button(context).apply {
            text = "重新搜索"
            visibility = View.GONE
            setOnClickListener { startScan() }
        }
        root.addView(statusView)
        root.addView(listView)
        root.addView(retryButton)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { viewModel = ViewModelProviders.of(it).get(SpeakPenConnectViewModel::class.java) }
        startScan()
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        found.clear()
        listView.removeAllViews()
        retryButton.visibility = View.GONE
        statusView.text = "正在搜索点读笔…"
        val scanner = runCatching {
            BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner
        }.getOrNull()
        if (scanner == null || runCatching { scanner.startScan(scanCallback) }.isFailure) {
            finishScan()
            return
        }
        scanning = true
        handler.postDelayed({ finishScan() }, SCAN_MILLIS)
    }

    @SuppressLint("MissingPermission")
    private fun finishScan() {
        handler.removeCallbacksAndMessages(null)
        if (scanning) {
            scanning = false
            runCatching { BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback) }
        }
        if (view == null) return
        if (found.isEmpty()) {
            statusView.text = NO_DEVICE_TEXT
            retryButton.visibility = View.VISIBLE
        } else {
            statusView.text = "请选择你的点读笔"
        }
    }

    @SuppressLint("MissingPermission")
    private fun addDeviceRow(device: BluetoothDevice) {
        if (view == null) return
        listView.addView(TextView(requireContext()).apply {
            text = device.name
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setOnClickListener {
                finishScan()
                viewModel?.setBluetoothDevice(device)
                viewModel?.setConnectStep(ConnectStep.SELECT_WIFI)
            }
        })
    }

    override fun onDestroyView() {
        finishScan()
        super.onDestroyView()
    }

    companion object {
        const val SCAN_MILLIS = 10_000L
        const val NO_DEVICE_TEXT = "未找到点读笔"

        fun newInstance(): LookUpDevicesFragment = LookUpDevicesFragment()
    }
}
