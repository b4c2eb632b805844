/*
 * Carries one menu label's text and its two colour strings, read from a JSON object. The realmGet$
 * accessors are its only getters, and a missing key yields an empty string.
 */
package ru.quarorel.dpsorder.server.model;

import org.json.JSONObject;

/**
 * A coloured label on a menu row; colours are strings that Color.parseColor reads.
 */
public class MenuLabel {
    private final String text;
    private final String backgroundColor;
    private final String textColor;

    public MenuLabel(JSONObject json) {
        text = json.optString("text");
        backgroundColor = json.optString("background_color");
        textColor = json.optString("text_color");
    }

    public String realmGet$text() {
        return text;
    }

    public String realmGet$backgroundColor() {
        return backgroundColor;
    }

    public String realmGet$textColor() {
        return textColor;
    }
}
