/*
 * Fetches the server's JSON over HttpURLConnection and turns it into model objects. Every public
 * call goes through request, which joins Settings.getHost() and a path, sends an optional JSON
 * body, and returns the response text, or throws IOException on a failed connection or an HTTP
 * status of 400 or more. loadMenu hands its categories and items to RealmManager. Promotions and
 * cuisines are kept here for the getters, and orders are returned to the caller without being
 * kept.
 */
package ru.quarorel.dpsorder.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.Action;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Talks to the ordering server at Settings.getHost(). Each call blocks, so callers run it off the
 * UI thread.
 */
public class RequestManager {
    private static final RequestManager instance = new RequestManager();

    /**
     * These are volatile so that a list assigned by a loading thread is visible to other threads;
     * each load assigns a new list and never edits the old one.
     */
    private volatile List<Action> savedActions;
    private volatile List<Cuisine> savedCuisines;

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * The promotions last loaded, or null before the first load.
     */
    public List<Action> getSavedActions() {
        return savedActions;
    }

    public List<Cuisine> getSavedCuisines() {
        return savedCuisines;
    }

    /**
     * Loads the menu into RealmManager and notes whether the server delivers.
     */
    public void loadMenu() throws IOException, JSONException {
        // getJSONArray throws JSONException when a key is missing, so a menu without categories or
        // items stops the load before anything is stored.
        JSONObject menu = new JSONObject(request("GET", "/menu", null));
        List<MenuCategory> categories = new ArrayList<>();
        JSONArray array = menu.getJSONArray("categories");
        for (int i = 0; i < array.length(); i++) {
            categories.add(new MenuCategory(array.getJSONObject(i)));
        }
        List<MenuCategoryItem> items = new ArrayList<>();
        array = menu.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            items.add(new MenuCategoryItem(array.getJSONObject(i)));
        }
        // A missing delivery_available key reads as false, so it turns delivery off.
        Settings.setDeliveryAvailable(menu.optBoolean("delivery_available"));
        // The menu is handed over only after every element has parsed, so a parse error leaves the
        // previous menu in RealmManager.
        RealmManager.getInstance().saveMenu(categories, items);
    }

    public void loadActions() throws IOException, JSONException {
        JSONArray array = new JSONArray(request("GET", "/promotions", null));
        List<Action> actions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            actions.add(new Action(array.getJSONObject(i)));
        }
        // The list is assigned only after the whole array parses, so a failure keeps the previous
        // list, or null if nothing has loaded yet.
        savedActions = actions;
    }

    public void loadCuisines() throws IOException, JSONException {
        JSONArray array = new JSONArray(request("GET", "/cuisines", null));
        List<Cuisine> cuisines = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            cuisines.add(new Cuisine(array.getJSONObject(i)));
        }
        savedCuisines = cuisines;
    }

    public List<Order> loadOrders() throws IOException, JSONException {
        JSONArray array = new JSONArray(request("GET", "/orders", null));
        List<Order> orders = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            orders.add(new Order(array.getJSONObject(i)));
        }
        // Orders are not cached, so each call asks the server again.
        return orders;
    }

    public void sendFeedback(JSONObject feedback) throws IOException {
        // The response text is dropped; only an HTTP error or an I/O failure reaches the caller.
        request("POST", "/feedback", feedback.toString());
    }

    private String request(String method, String path, String body) throws IOException {
        // The host is read on every request, so a host changed through Settings.setHost applies
        // from the next call.
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.getHost() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Each timeout is 10000 ms, one for connecting and one for waiting on reads, and
            // either surfaces as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                // Output must be enabled before getOutputStream; the stream is closed by
                // try-with-resources before the response is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it hasn't gone yet; for example a 404 on the
            // menu becomes "GET /menu: HTTP 404", and the error body is not read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(method + " " + path + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies up to 8192 bytes per pass until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                // The body is decoded as UTF-8, whatever charset the server declares.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on success and after every exception, including the HTTP error thrown above.
            connection.disconnect();
        }
    }
}
