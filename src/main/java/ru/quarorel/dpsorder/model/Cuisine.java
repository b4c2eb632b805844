/*
 * Reads one cuisine card from a JSON object of the server's cuisine list;
 * RequestManager.loadCuisines builds one per array element, and the fields never change after
 * construction.
 */
package ru.quarorel.dpsorder.model;

import org.json.JSONObject;

/**
 * A cuisine card; its id is the id of the menu category that holds its dishes.
 */
public class Cuisine {
    private final int id;
    private final String name;
    private final String label;
    private final String description;
    private final String logo;
    private final String background;

    public Cuisine(JSONObject json) {
        // The opt getters never throw, so a missing id reads as 0 and a missing text field as an
        // empty string, and a partial card still builds.
        id = json.optInt("id");
        name = json.optString("name");
        label = json.optString("label");
        description = json.optString("description");
        logo = json.optString("logo");
        background = json.optString("background");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getBackground() {
        return background;
    }
}
