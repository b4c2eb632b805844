package ru.quarorel.dpsorder.server.model;

import org.json.JSONObject;

/**
 * A category of the menu as the server sends it. The favourites category has favorites true and
 * lists the items the user marked.
 */
public class MenuCategory {
    private final int id;
    private final String name;
    private final String image;
    private final Boolean favorites;

    public MenuCategory(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        image = json.optString("image");
        favorites = json.optBoolean("favorites");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Boolean getFavorites() {
        return favorites;
    }
}
