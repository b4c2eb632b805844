/*
 * Parses one dish from the menu's items array into final fields: scalar values, a list of
 * MenuLabel and three lists of strings. Optional keys fall back to defaults instead of throwing.
 * getProduct packs the id, the name and the price when known into an Android Bundle.
 */
package ru.quarorel.dpsorder.server.model;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A dish of the menu as the server sends it; parentMenu is the id of its category.
 */
public class MenuCategoryItem {
    private final int id;
    private final Integer parentMenu;
    private final String name;
    private final String sizeName;
    private final String description;
    private final String src;
    private final Double price;
    private final int minOrder;
    private final List<MenuLabel> labels = new ArrayList<>();
    private final List<String> options;
    private final List<String> ingredients;
    private final List<String> cookingOptions;

    public MenuCategoryItem(JSONObject json) {
        id = json.optInt("id");
        // has() keeps a missing parent as null rather than optInt's 0.
        // RealmManager.getMenuCategory then finds no category for it instead of matching one whose
        // id is 0.
        parentMenu = json.has("parent_menu") ? json.optInt("parent_menu") : null;
        name = json.optString("name");
        sizeName = json.optString("size_name");
        description = json.optString("description");
        src = json.optString("src");
        // Price stays null when the key is absent; a value that is present but not numeric becomes
        // NaN through optDouble.
        price = json.has("price") ? json.optDouble("price") : null;
        // Falls back to 1 when the key is missing or not a number.
        minOrder = json.optInt("min_order", 1);
        JSONArray labelsJson = json.optJSONArray("labels");
        // A missing labels array leaves the list empty, because the null check sits in the loop
        // condition.
        for (int i = 0; labelsJson != null && i < labelsJson.length(); i++) {
            labels.add(new MenuLabel(labelsJson.optJSONObject(i)));
        }
        options = strings(json.optJSONArray("options"));
        ingredients = strings(json.optJSONArray("ingredients"));
        cookingOptions = strings(json.optJSONArray("cooking_options"));
    }

    /**
     * Returns an empty list, never null, for a missing array, so callers can iterate without
     * checks.
     */
    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public Integer getParentMenu() {
        return parentMenu;
    }

    public String getName() {
        return name;
    }

    public String getSizeName() {
        return sizeName;
    }

    public String getDescription() {
        return description;
    }

    public String getSrc() {
        return src;
    }

    public Double getPrice() {
        return price;
    }

    public int getMinOrder() {
        return minOrder;
    }

    /**
     * Returns the item's own list, so a caller who changes it also changes the item.
     */
    public List<MenuLabel> getLabels() {
        return labels;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<String> getIngredients() {
        return ingredients;
    }

    public List<String> getCookingOptions() {
        return cookingOptions;
    }

    /**
     * The item as an analytics event describes it.
     */
    public Bundle getProduct() {
        Bundle product = new Bundle();
        product.putInt("item_id", id);
        product.putString("item_name", name);
        // The price key is left out when the price is unknown, rather than written as 0.
        if (price != null) product.putDouble("price", price);
        return product;
    }
}
