package ru.quarorel.dpsorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.server.model.MenuCategory;

/**
 * The user's settings, kept in SharedPreferences, and the category the menu page shows.
 */
public class Settings {
    /**
     * The category picked last; null until one is picked.
     */
    public static MenuCategory category;

    private static final String FAVORITE = "favorite_";
    private static final String DELIVERY_AVAILABLE = "delivery_available";
    private static final String HOST = "host";

    private static SharedPreferences preferences() {
        return MainApplication_.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Toggles the item in the favourites.
     */
    public static void setIsFavorite(int itemId) {
        preferences().edit().putBoolean(FAVORITE + itemId, !getIsFavorite(itemId)).apply();
    }

    public static boolean getIsFavorite(int itemId) {
        return preferences().getBoolean(FAVORITE + itemId, false);
    }

    /**
     * Whether the server delivers, as the menu last loaded said.
     */
    public static boolean isDeliveryAvailable() {
        return preferences().getBoolean(DELIVERY_AVAILABLE, false);
    }

    public static void setDeliveryAvailable(boolean available) {
        preferences().edit().putBoolean(DELIVERY_AVAILABLE, available).apply();
    }

    /**
     * The ordering server's base address; BuildConfig.HOST unless set.
     */
    public static String getHost() {
        return preferences().getString(HOST, BuildConfig.HOST);
    }

    public static void setHost(String host) {
        preferences().edit().putString(HOST, host).apply();
    }
}
