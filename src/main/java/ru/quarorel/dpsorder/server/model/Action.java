/*
 * Holds one promotion parsed from an element of the server's promotions array. Its fields are
 * fixed at construction, and missing keys read as 0 or an empty string through the opt getters.
 */
package ru.quarorel.dpsorder.server.model;

import org.json.JSONObject;

/**
 * A promotion shown in the menu page's strip.
 */
public class Action {
    private final int id;
    private final String title;
    private final String text;
    private final String image;

    public Action(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        text = json.optString("text");
        image = json.optString("image");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }
}
