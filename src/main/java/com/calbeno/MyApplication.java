package com.calbeno;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the application context for code that has no other. */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
