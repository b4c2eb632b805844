package ru.quarorel.dpsorder;

import android.app.Application;

/**
 * The app: hands every activity's lifecycle to LifecycleHandler.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }
}
