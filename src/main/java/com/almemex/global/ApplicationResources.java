package com.almemex.global;

import android.app.Application;
import android.content.Context;

import com.almemex.greendaodb.DaoMaster;
import com.almemex.greendaodb.DaoSession;

/**
 * The app's Application: opens the notes database (greenDAO on SQLite) and keeps the app context
 * for helpers that have none of their own (SPUtils).
 */
public class ApplicationResources extends Application {
    private static Context context;
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "almemex.db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static Context getContext() {
        return context;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
