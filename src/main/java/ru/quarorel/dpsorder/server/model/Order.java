/*
 * Holds one order of the history list: its number, the restaurant's name and a numeric status read
 * from JSON, with 0 or an empty string for missing keys.
 */
package ru.quarorel.dpsorder.server.model;

import org.json.JSONObject;

/**
 * An order in the user's history.
 */
public class Order {
    private final int number;
    private final String restaurant;
    private final int status;

    public Order(JSONObject json) {
        number = json.optInt("number");
        restaurant = json.optString("restaurant");
        status = json.optInt("status");
    }

    public int getNumber() {
        return number;
    }

    public String getRestaurant() {
        return restaurant;
    }

    public int getStatus() {
        return status;
    }
}
