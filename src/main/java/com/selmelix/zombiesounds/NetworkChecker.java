package com.selmelix.zombiesounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connectivity of the device as Android last reported it; connected until a first report
 */
public class NetworkChecker extends BroadcastReceiver {

    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
