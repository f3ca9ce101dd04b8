/*
 * Shows scanned WiFi networks as a RecyclerView list of names and passes a tapped network to a
 * single registered listener. The list is fixed at construction. The listener is read at click
 * time, so it can be set before or after binding.
 */
package com.liulishuo.sprout.speakpen.connectspeakpen

import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R

class WiFiAdapter(private var wifiList: List<ScanResult>) :
    RecyclerView.Adapter<WifiViewHolder>() {
    private var listener: OnWifiItemClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
        return WifiViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.wifi_item_layout, parent, false)
        )
    }

    override fun getItemCount(): Int = wifiList.size

    override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
        // Removes every double quote from the SSID, so "Home" with quotes is shown as Home.
        holder.tvWifiName.text = wifiList[position].SSID.replace("\"", "")
        // The position is captured at bind time and indexes the same list when the row is tapped.
        holder.llWifiItem.setOnClickListener {
            // If no listener is set, taps are ignored.
            listener?.run {
                onWifiItemClick(wifiList[position])
            }
        }
    }

    fun setOnWifiItemClickListener(listener: OnWifiItemClickListener) {
        this.listener = listener
    }
}
