/*
 * Watches Android connectivity and reports Wifi, Mobile or None to a single listener on the main
 * thread. start() looks up ConnectivityManager and registers the callback for internet-capable
 * networks with cellular or Wi-Fi transport. release() unregisters that callback and does nothing
 * if start() never ran, because the manager is still null. Callback events are re-posted through a
 * main-looper Handler before the listener sees them.
 */
package com.liulishuo.sprout.live

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.liulishuo.sprout.utils.SproutLog

class NetworkMonitor(
    val context: Context
) {

  companion object {
    private val TAG = "NetworkMonitor"
  }

  interface NetworkChangeListener {
    fun onNetworkChanged(type: NetworkType)
  }

  /**
   * ConnectivityManager callbacks do not run on the main thread, so every listener call is posted
   * here.
   */
  private val handler = Handler(Looper.getMainLooper())

  private var connectivityManager: ConnectivityManager? = null
  private var listener: NetworkChangeListener? = null

  fun setListener(listener: NetworkChangeListener) {
    this.listener = listener
  }

  fun start() {
    connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    connectivityManager?.registerNetworkCallback(
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build(),
        networkCallback
    )
  }

  fun release() {
    connectivityManager?.unregisterNetworkCallback(networkCallback)
  }

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
      connectivityManager?.apply {
        SproutLog.d(TAG, "onAvailable network = ${getNetworkCapabilities(network)}")
        // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transport is reported
        // as Wifi.
        if (getNetworkInfo(network)?.isConnected == true && getNetworkCapabilities(network)?.run {
              hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } == true) {
          handler.post {
            listener?.onNetworkChanged(Wifi)
          }
          return
        }

        if (getNetworkInfo(network)?.isConnected == true && getNetworkCapabilities(network)?.run {
              hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } == true) {
          handler.post {
            listener?.onNetworkChanged(Mobile)
          }
          return
        }

        // A network that is not connected, or that uses neither transport, sends no event and only
        // writes a log line.
        SproutLog.d(TAG, "no handle ${getNetworkCapabilities(network)}")
      }
    }

    override fun onLost(network: Network) {
      super.onLost(network)
      // Any lost network reports None, even if another matching network is still up.
      handler.post { listener?.onNetworkChanged(None) }
      SproutLog.d(TAG, "onLost network = ${connectivityManager?.getNetworkCapabilities(network)}")
    }
  }
}
