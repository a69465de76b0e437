/*
 * A broadcast receiver for JPush intents: it saves the device's registration id to shared
 * preferences, and when the user opens a notification it starts MainActivity.
 */
package com.almemex.broadCastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.almemex.activity.MainActivity;

public class JpushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception, such as one from a null extras bundle, is caught and dropped, so the
        // broadcast ends without effect.
        try {
            Bundle bundle = intent.getExtras();

            // Stores the registration id under "uniqueid" in the "almemex" preferences; commit
            // writes synchronously.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                // 通过 bundle 获取到注册ID并保存
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                SharedPreferences sp = context.getSharedPreferences("almemex", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("uniqueid", regId);
                edit.commit();
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                // 用户点击通知后打开主界面
                String content = bundle.getString("cn.jpush.android.ALERT");
                Log.e("lpf", "content>>>>" + content);
                if (context != null) {
                    Intent intent1 = new Intent(context, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // Activity and cannot start one into an existing task.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The "readOver" extra is set only on this path, so MainActivity can tell a
                    // launch that came from a notification.
                    intent1.putExtra("readOver", "readOver");
                    context.startActivity(intent1);
                }
            }
        } catch (Exception e) {

        }
    }
}
