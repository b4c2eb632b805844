package ru.quarorel.dpsorder;

/**
 * AndroidAnnotations-style subclass of MainApplication: keeps the running instance.
 */
public final class MainApplication_ extends MainApplication {
    private static MainApplication INSTANCE_;

    public static MainApplication getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        super.onCreate();
    }
}
