/*
 * Shows the Bluetooth readiness screen for connecting the speak pen by switching between a status
 * label (tv_condition_btn) and a next button (tv_condition_next). When the view is created, it
 * registers a broadcast receiver whose callback swaps those two views as Bluetooth turns on or
 * off. It then checks BLE support and adapter state once, and offers a dialog to turn Bluetooth
 * on. Tapping next first requires a location provider to be on, then requests location and, on
 * Android 12+, Bluetooth connect and scan permissions. Only a full grant advances the
 * activity-scoped view model to the device-search step, and the receiver is unregistered when the
 * view is destroyed.
 */
package com.liulishuo.sprout.speakpen.connectspeakpen

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.speakpen.ConnectStep
import com.liulishuo.sprout.speakpen.receiver.BluetoothStateBroadcastReceiver
import com.liulishuo.sprout.speakpen.receiver.BluetoothStateChangeListener
import com.liulishuo.sprout.utils.PermissionHelper
import com.liulishuo.sprout.utils.ToastUtil

class BlueBoothConnectFragment : BaseFragment(){
    /**
     * Shared with the host activity, so a step set here is visible to other screens of that
     * activity; stays null if no activity was attached when the view was created.
     */
    private var viewModel : SpeakPenConnectViewModel? = null
    /**
     * Created in registerBluetoothReceiver and cleared in onDestroyView, giving one registration
     * per view lifetime.
     */
    private var bluetoothReceiver: BluetoothStateBroadcastReceiver? = null


    companion object{
        /**
         * Request code used when opening the system location settings.
         */
        const val REQUEST_LOCATION_SETTINGS = 10
        fun newInstance() : BlueBoothConnectFragment {
            return BlueBoothConnectFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blue_booth_connect,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Obtained from the activity rather than the fragment, so the connect step outlives
            // this fragment within the same activity.
            viewModel = ViewModelProviders.of(it)
                .get(SpeakPenConnectViewModel::class.java)
        }

        // The receiver keeps the two views in sync from now on, while checkBluetoothState sets
        // their starting state.
        registerBluetoothReceiver()
        checkBluetoothState()

        view.findViewById<TextView>(R.id.tv_condition_next).setOnClickListener{
            // When location is off, checkLocationEnabled has already shown the settings dialog;
            // the click ends here, so the user must tap next again afterwards.
            if (!checkLocationEnabled()) {
                return@setOnClickListener
            }

            requestBlePermissions()
        }

    }



    private fun registerBluetoothReceiver() {
        bluetoothReceiver = BluetoothStateBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // Two raw action strings are added beside the framework constants; how each action is
        // handled is up to BluetoothStateBroadcastReceiver.
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF")
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON")
        context?.registerReceiver(bluetoothReceiver, filter)
        bluetoothReceiver?.setBluetoothListener(object:BluetoothStateChangeListener {
            override fun onBluetoothStateChanged(stateOn: Boolean) {
                // stateOn true hides the status label and shows next, and false does the reverse,
                // matching the enabled branch of checkBluetoothState.
                requireView().findViewById<TextView>(R.id.tv_condition_btn).visibility = if (stateOn) View.GONE else View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_condition_next).visibility = if (stateOn) View.VISIBLE else View.GONE
            }
        })
    }

    private fun requestBlePermissions() {
        activity?.let {
            // Android 12 (S) made Bluetooth connect and scan separate runtime permissions; older
            // versions only need coarse location for BLE scanning.
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            } else {
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }

            // Request code 1 is also used by the request in showOpenBluetoothDialog.
            PermissionHelper.requestPermission(
                it,
                1,
                permissions,
                object : PermissionHelper.CallBack {
                    // Left empty, so a partial grant leaves the screen unchanged and next can be
                    // tapped again.
                    override fun onPermissionsResult(results: Array<PermissionHelper.PermissionResult>) {

                    }

                    override fun onAllGranted() {
                        viewModel?.setConnectStep(ConnectStep.FIND_DEVICE)
                    }
                }
            )
        }
    }

    private fun checkBluetoothState() {
        context?.let {
            val packageManager = it.packageManager
            val isSupportBle = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            // Starts from the not-ready layout; only the enabled-adapter branch below flips it.
            requireView().findViewById<TextView>(R.id.tv_condition_btn).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_condition_next).visibility =
                View.GONE
            // Without BLE, the label and a toast both show the message, no dialog is offered, and
            // next stays hidden.
            if (!isSupportBle) {
                requireView().findViewById<TextView>(R.id.tv_condition_btn).text =
                    it.getString(R.string.not_support_ble)
                ToastUtil.showShort(it, it.getString(R.string.not_support_ble))
                return
            }

            // Adapter state is read once here; later changes arrive through the receiver.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (!bluetoothAdapter.isEnabled) {
                requireView().findViewById<TextView>(R.id.tv_condition_btn).text =
                    it.getString(R.string.ble_not_open)
                // If the dialog turns Bluetooth on, the receiver's callback then reveals the next
                // button.
                showOpenBluetoothDialog()
            } else {
                requireView().findViewById<TextView>(R.id.tv_condition_btn).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tv_condition_next).visibility =
                    View.VISIBLE
            }
        }
    }

    private fun checkLocationEnabled(): Boolean {
        // Before Android 6 (M), this location check is skipped and passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // Neither GPS nor network location on: ask the user to turn location on and report false
        val locationService = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider is enough; for example, GPS off with network on returns true.
        val openGPS = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val openNetwork = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!openGPS && !openNetwork) {
            showOpenLocationDialog()
            return false
        }
        return true
    }

    private fun showOpenBluetoothDialog() {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(it.getString(R.string.need_bluetooth_to_connect))
            builder.setPositiveButton(it.getString(R.string.settings)) { _, _ ->

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity?.let { hostActivity ->
                        PermissionHelper.requestPermission(
                            hostActivity,
                            1,
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN
                            ),
                            object : PermissionHelper.CallBack {
                                override fun onPermissionsResult(results: Array<PermissionHelper.PermissionResult>) {
                                    // Shows the denial toast on any call here, without inspecting
                                    // the results.
                                    ToastUtil.showShort(hostActivity,hostActivity.getString(R.string.ble_permission_denied))
                                }

                                override fun onAllGranted() {
                                    // enable() only asks the adapter to turn on, and the resulting
                                    // state broadcast drives the view swap.
                                    BluetoothAdapter.getDefaultAdapter().enable()
                                }
                            }
                        )
                    }
                } else {
                    BluetoothAdapter.getDefaultAdapter().enable()
                }

            }
            // Closing only dismisses the dialog, and the label keeps saying Bluetooth is off.
            builder.setNeutralButton(
                it.getString(R.string.close),
            ) { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }
    // 弹出打开定位开关的提示窗
    private fun showOpenLocationDialog() {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(it.getString(R.string.config_network_need_location))
            builder.setPositiveButton(it.getString(R.string.open)) { _, _ ->
                // 转到系统定位服务设置界面
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // Location state is re-read by checkLocationEnabled on the next tap of next.
                startActivityForResult(intent, REQUEST_LOCATION_SETTINGS)
            }
            builder.setNeutralButton(
                it.getString(R.string.close),
            ) { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters on the view's lifetime to match the registration made in onViewCreated;
        // skipped when no context is attached.
        context?.let {
            it.unregisterReceiver(bluetoothReceiver)
        }
        // Cleared so that a recreated view registers a fresh receiver.
        bluetoothReceiver = null
    }

}
