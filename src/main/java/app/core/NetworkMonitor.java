/*
 * Tracks whether the device has a usable network and when that last changed. The constructor reads
 * the active network once to seed connected and lastChangeTime, and it builds a callback that
 * register hands to ConnectivityManager. After registration, onAvailable and onLost flip the flag
 * and stamp the time only when the state actually changes. The fields are volatile because the
 * callbacks arrive on a thread chosen by ConnectivityManager, while isOnline and timeSinceChange
 * may be read elsewhere. Unregistering a callback that was never registered makes
 * ConnectivityManager throw, so unregister should follow a matching register.
 */
package app.core;

import logging.AppLog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkMonitor {

    public ConnectivityManager connectivityManager;

    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Written from the callback thread and read by isOnline without locks.
     */
    public volatile boolean connected;

    /**
     * Milliseconds from System.currentTimeMillis. It is 0 only until checkInitialState runs in the
     * constructor.
     */
    public volatile long lastChangeTime;

    public NetworkMonitor(Context context) {
        this.lastChangeTime = 0;
        this.connected = false;
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        createCallback();
        checkInitialState();
    }

    public final void checkInitialState() {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            // A network without NET_CAPABILITY_INTERNET counts as offline. Every branch stamps the
            // time, so timeSinceChange measures from construction until a callback reports a
            // change.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                this.connected = true;
                this.lastChangeTime = System.currentTimeMillis();
                AppLog.log("Initial network state: CONNECTED");
            } else {
                this.connected = false;
                this.lastChangeTime = System.currentTimeMillis();
                AppLog.log("Initial network state: NOT CONNECTED (No internet capability)");
            }
        } else {
            this.connected = false;
            this.lastChangeTime = System.currentTimeMillis();
            AppLog.log("Initial network state: NOT CONNECTED (No active network)");
        }
    }

    /**
     * If the last change was stamped at 10000 ms and the clock now reads 12500 ms, this returns
     * 2500. It follows the wall clock, so a clock adjustment shifts the result.
     */
    public long timeSinceChange() {
        return System.currentTimeMillis() - this.lastChangeTime;
    }

    public final void createCallback() {
        this.networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                AppLog.log("Network is available: " + network);
                // A repeated onAvailable while already connected is ignored, so lastChangeTime
                // keeps the first transition.
                if (!connected) {
                    lastChangeTime = System.currentTimeMillis();
                    connected = true;
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                super.onCapabilitiesChanged(network, capabilities);
                AppLog.log("Network capabilities changed for: " + network + ", Capabilities: " + capabilities);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                AppLog.log("Network is lost: " + network);
                // Guarded like onAvailable, so a repeated loss does not move lastChangeTime.
                if (connected) {
                    lastChangeTime = System.currentTimeMillis();
                    connected = false;
                }
            }
        };
    }

    public boolean isOnline() {
        return this.connected;
    }

    public void register() {
        if (this.networkCallback != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // From API 24 the callback follows the system default network. On older versions the
            // request built above, which requires internet capability, selects the networks
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
                AppLog.log("Registered default network callback.");
            } else {
                this.connectivityManager.registerNetworkCallback(builder.build(), this.networkCallback);
                AppLog.log("Registered general network callback.");
            }
        }
    }

    public void unregister() {
        if (this.networkCallback != null) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            AppLog.log("Unregistered network callback.");
        }
    }
}
