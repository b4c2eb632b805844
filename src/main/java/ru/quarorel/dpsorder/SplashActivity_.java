/*
 * Adds a fluent intent builder for SplashActivity; intent(context) returns a fresh builder that
 * targets SplashActivity_.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * AndroidAnnotations-style subclass of SplashActivity: its intent builder.
 */
public final class SplashActivity_ extends SplashActivity {
    public static SplashActivity_.IntentBuilder_ intent(Context context) {
        return new SplashActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<SplashActivity_.IntentBuilder_> {
        public IntentBuilder_(Context context) {
            super(context, SplashActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // An Activity context goes through ActivityCompat with the request code and options;
            // any other context cannot return a result, so it only starts the screen.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            // The returned starter is bound to the same context.
            return new PostActivityStarter(context);
        }
    }
}
