package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the JPush push service's client API (cn.jpush.android.api.JPushInterface): there is
 * no push server here. It keeps the notification builders it is given and hands out a registration
 * id made once per install and kept in the preferences file "jpush_stub".
 */
public class JPushInterface {

    private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<>();

    public static void setPushNotificationBuilder(int builderId, BasicPushNotificationBuilder builder) {
        builders.put(builderId, builder);
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
        String id = sp.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
