package com.ixbeto.glideapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixbeto.glideapp.model.GlideConnection;

import renlario.client.MainApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How the watch reaches the network: on its own (direct) or through the phone (proxy).
 */
public class CommTypeResolver {

    public static final int COMM_TYPE_NONE = 0;
    /** The watch has its own Wi-Fi or mobile data: the player streams itself. */
    public static final int COMM_TYPE_DIRECT = 1;
    /** Only the phone link: the phone streams the clip to the watch. */
    public static final int COMM_TYPE_PROXY = 2;

    /**
     * 0 without a connected network, else the connected network's ConnectivityManager type + 1.
     */
    public static int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) MainApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() + 1;
    }

    public static int getCommType() {
        int networkType = getNetworkType();
        if (networkType != 0 && networkType != ConnectivityManager.TYPE_BLUETOOTH + 1) {
            return COMM_TYPE_DIRECT;
        }
        if (networkType != 0 || GlideConnection.getInstance().isConnected()) {
            return COMM_TYPE_PROXY;
        }
        return COMM_TYPE_NONE;
    }

    /** A list that can still grow. */
    public static List<String> toList(String[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
