/*
 * Loads the shared Preferences singleton when the application process starts, before any other
 * component runs.
 */
package com.player.emp;

import android.app.Application;

import com.player.emp.util.Preferences;

/**
 * Loads the settings once, before any screen or the service reads them.
 */
public class EmpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Preferences.getInstance().load(this);
    }
}
