package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service's notification style (cn.jpush.android.api.
 * BasicPushNotificationBuilder): holds the icon and the defaults (sound, vibration, lights) that
 * pushed notifications would use.
 */
public class BasicPushNotificationBuilder {

    public int statusBarDrawable;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
