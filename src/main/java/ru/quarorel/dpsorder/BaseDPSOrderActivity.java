package ru.quarorel.dpsorder;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. Analytics is a service this build does not carry: its events go to
 * the log, a plain stand-in.
 */
public class BaseDPSOrderActivity extends AppCompatActivity {
    public void trackProductView(Object product, String where, int position) {
        Log.i("Analytics", "product view " + product + " in " + where + " at " + position);
    }
}
