package com.almemex.broadCastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.almemex.module.MessageEvent;
import com.almemex.tools.NetworkUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by MainActivity for connectivity changes; when the network is up it posts
 * MessageEvent("net_connect"), on which MainActivity uploads the pending notes.
 */
public class NetStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                && NetworkUtils.isNetworkAvailable(context)) {
            EventBus.getDefault().post(new MessageEvent("net_connect"));
        }
    }
}
