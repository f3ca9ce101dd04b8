/*
 * Tracks whether the device is connected over mobile data, Wi-Fi or not at all, and announces
 * changes to listeners through the default Bus. A connectivity broadcast receiver is registered on
 * construction; each broadcast hops to the main thread and recomputes the state from the active
 * network. The state lives in one field, and events go out only when the new value differs from
 * the previous one. init must be called with a Context before getInstance returns anything but
 * null.
 */
package com.liulishuo.sprout.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.liulishuo.coherence.bus.Bus;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.jetbrains.annotations.NotNull;

public class NetWatchdog implements INetWatchDog {

    @NotNull
    private static NetWatchdog instance;
    /**
     * Previous state used by each update to decide which events to fire; it starts at None.
     */
    private INetWatchDog.NetChangeListener.ConnectState connectState = INetWatchDog.NetChangeListener.ConnectState.None;
    private final IntentFilter filter = new IntentFilter();
    private Context applicationContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // Defers the recomputation to the main-thread scheduler instead of running it inside
            // onReceive.
            AndroidSchedulers.mainThread().scheduleDirect(() -> updateState());
        }

        private void updateState() {
            updateConnectState();
        }
    };

    private NetWatchdog(Context context) {
        this.applicationContext = context;
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver();
        // Because connectState starts at None, an already-online device fires connect events here
        // during init.
        updateConnectState();
    }

    private void updateConnectState() {
        INetWatchDog.NetChangeListener.ConnectState newState;
        INetWatchDog.NetChangeListener.ConnectState lastState = connectState;
        // Mobile is checked before Wi-Fi; both read the single active network, so at most one
        // matches.
        if (isMobile()) {
            newState = INetWatchDog.NetChangeListener.ConnectState.Mobile;
        } else if (isWifi()) {
            newState = INetWatchDog.NetChangeListener.ConnectState.Wifi;
        } else {
            newState = INetWatchDog.NetChangeListener.ConnectState.None;
        }
        connectState = newState;
        // No events when the state is unchanged, e.g. two broadcasts for the same network.
        if (connectState == lastState) return;

        final INetWatchDog.NetChangeListener proxy = Bus.getDefault().getProxy(NetChangeListener.class);

        // Transitions and their events: None to Mobile fires onConnected and
        // onConnectStateChanged(Mobile); Wifi to Mobile fires onConnected; Mobile to Wifi fires
        // onDisconnected; None to Wifi fires only onConnectStateChanged(Wifi); any change to None
        // fires onNetworkUnavailable.
        if (connectState == INetWatchDog.NetChangeListener.ConnectState.Mobile
                && lastState != INetWatchDog.NetChangeListener.ConnectState.Mobile) {
            proxy.onConnected();
        }
        if (connectState == INetWatchDog.NetChangeListener.ConnectState.Wifi
                && lastState == INetWatchDog.NetChangeListener.ConnectState.Mobile) {
            proxy.onDisconnected();
        }
        if (connectState == INetWatchDog.NetChangeListener.ConnectState.None) {
            proxy.onNetworkUnavailable();
        }
        if (lastState == INetWatchDog.NetChangeListener.ConnectState.None
                && (connectState == INetWatchDog.NetChangeListener.ConnectState.Wifi
                || connectState == INetWatchDog.NetChangeListener.ConnectState.Mobile)) {
            proxy.onConnectStateChanged(connectState);
        }
    }


    public static void init(Context context) {
        instance = new NetWatchdog(context);
    }

    public static NetWatchdog getInstance() {
        // Null until init has run.
        return instance;
    }

    public INetWatchDog.NetChangeListener.ConnectState getConnectState() {
        return connectState;
    }

    @Override
    public boolean isNetworkAvailable() {
        // Queries the system on each call rather than reading connectState, so the result can
        // differ from getConnectState until the next broadcast is handled.
        return isWifi() || isMobile();
    }


    @Override
    public boolean isWifi() {
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Requires the active network to be of Wi-Fi type and in CONNECTED state; a network that
        // is still connecting gives false.
        return (ni != null)
                && (ni.getType() == ConnectivityManager.TYPE_WIFI)
                && (ni.getState() == NetworkInfo.State.CONNECTED);
    }

    @Override
    @Nullable
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the service cannot be obtained or no network is active.
        if (cm == null) return null;
        return cm.getActiveNetworkInfo();
    }

    @Override
    public boolean isMobile() {
        NetworkInfo ni = getActiveNetworkInfo();
        return (ni != null)
                && (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                && (ni.getState() == NetworkInfo.State.CONNECTED);
    }

    @Override
    public void addLifecycleListener(NetChangeListener listener, LifecycleOwner lifecycleOwner) {
        // Unlike addListener, this hands the Bus a LifecycleOwner along with the listener.
        Bus.getDefault().observe(NetChangeListener.class, lifecycleOwner, listener);
    }


    @Override
    public void addListener(NetChangeListener listener) {
        Bus.getDefault().register(NetChangeListener.class, listener);
    }

    @Override
    public void removeListener(NetChangeListener listener) {
        Bus.getDefault().unregister(listener);
    }


    public void registerReceiver() {
        try {
            applicationContext.registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // such exceptions are printed and swallowed here.
            applicationContext.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
