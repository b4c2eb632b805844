package ru.quarorel.dpsorder.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages. Analytics is a service this build does not carry: its events go to the
 * log, a plain stand-in.
 */
public class BaseDPSOrderFragment extends Fragment {
    public void trackPage(String page) {
        Log.i("Analytics", "page " + page);
    }
}
