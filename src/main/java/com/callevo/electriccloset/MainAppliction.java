/*
 * Registers the androidbootstrap library's default icon sets once, when the application starts and
 * before any activity runs.
 */
package com.callevo.electriccloset;

import android.app.Application;

import com.beardedhen.androidbootstrap.TypefaceProvider;

public class MainAppliction extends Application {
    @Override public void onCreate() {
        super.onCreate();
        TypefaceProvider.registerDefaultIconSets();
    }
}
