/*
 * Fills ActivityProductInfo's id field from the launching intent and offers a builder that writes
 * that extra. Both sides use ID_EXTRA, so the key they write and read is the same.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * AndroidAnnotations-style subclass of ActivityProductInfo: injects its extras and builds its intent.
 */
public final class ActivityProductInfo_ extends ActivityProductInfo {
    /**
     * Shared by id() and injectExtras_, so the builder and the injection use one key.
     */
    public static final String ID_EXTRA = "id";
    public static final String SEARCH_TEXT_EXTRA = "searchText";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which reads id at once; in the other order the lookup
        // would use the default 0.
        injectExtras_();
        super.onCreate(savedInstanceState);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or no id key the field keeps its value, 0 for a fresh instance.
        if (extras_ != null && extras_.containsKey(ID_EXTRA)) {
            this.id = extras_.getInt(ID_EXTRA);
        }
    }

    public static ActivityProductInfo_.IntentBuilder_ intent(Context context) {
        return new ActivityProductInfo_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<ActivityProductInfo_.IntentBuilder_> {
        public IntentBuilder_(Context context) {
            super(context, ActivityProductInfo_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity can receive a result, so any other context starts the screen with
            // the request code dropped.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public ActivityProductInfo_.IntentBuilder_ id(int id) {
            return super.extra(ID_EXTRA, id);
        }

        public ActivityProductInfo_.IntentBuilder_ searchText(String searchText) {
            return super.extra(SEARCH_TEXT_EXTRA, searchText);
        }
    }
}
