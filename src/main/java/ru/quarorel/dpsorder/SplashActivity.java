/*
 * Runs the three loads on a background thread, then back on the UI thread either opens the next
 * screen and finishes, or shows the failure text and a retry button that runs the same load again.
 */
package ru.quarorel.dpsorder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import ru.quarorel.dpsorder.server.RequestManager;

/**
 * The launcher: loads the menu, promotions and cuisines, then opens the main screen, or the
 * cuisines in a multi-kitchen build. A failed load says so and offers to try again.
 */
public class SplashActivity extends BaseDPSOrderActivity {
    private TextView status;
    private Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        status = findViewById(R.id.status);
        retry = findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });
        load();
    }

    private void load() {
        // Resets the screen on each run, so a retry hides the button and shows the loading text
        // until the result arrives.
        status.setText(R.string.loading);
        retry.setVisibility(View.GONE);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean loaded = false;
                // The loads run in this order and stop at the first exception, so a menu failure
                // skips promotions and cuisines; success needs all three.
                try {
                    RequestManager.getInstance().loadMenu();
                    RequestManager.getInstance().loadActions();
                    RequestManager.getInstance().loadCuisines();
                    loaded = true;
                } catch (Exception e) {
                    Log.w("SplashActivity", "load failed", e);
                }
                // Copied into a final local because the UI runnable can capture only effectively
                // final values, and loaded is reassigned.
                final boolean success = loaded;
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(success);
                    }
                }, 0);
            }
        });
    }

    private void onLoaded(boolean success) {
        // The user may have left during the load; a finishing activity opens nothing.
        if (isFinishing()) return;
        if (!success) {
            status.setText(R.string.load_failed);
            retry.setVisibility(View.VISIBLE);
            return;
        }
        if (BuildConfig.MULTIKITCHEN) {
            startActivity(new Intent(this, ActivityCuisine.class));
        } else {
            ActivityMain_.intent(this).start();
        }
        // Removes the splash so that Back does not return to it.
        finish();
    }
}
