package com.dormevia.downloadvideobrowserfree.app;

import android.app.Application;

import unnamed.LockHelper;

/**
 * Application class: builds the Dagger component that activities, fragments and the download
 * service inject themselves from, and registers the passcode lock's activity tracking.
 */
public class BrowserApp extends Application {

    public static AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        LockHelper.instance = new LockHelper();
        registerActivityLifecycleCallbacks(LockHelper.instance);
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }
}
