package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps whether Android last reported a connected network. The manifest registers it for
 * connectivity changes; until the first one the network counts as there.
 */
public class NetworkAvailability extends BroadcastReceiver {

    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        available = network != null && network.isConnected();
    }
}
