/*
 * Looks up the menu item whose id arrives as an extra and fills the name, size, description, price
 * and image views from it; ActivityProductInfo_ sets id before this onCreate runs.
 */
package ru.quarorel.dpsorder;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.Extra;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * A menu item's details: name, size, description, price and image.
 */
public class ActivityProductInfo extends BaseDPSOrderActivity {
    @Extra
    int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);
        MenuCategoryItem item = RealmManager.getInstance().getMenuItem(id);
        // An id with no stored item leaves every view as the layout defines it.
        if (item == null) return;
        ((TextView) findViewById(R.id.pizzaName)).setText(item.getName());
        ((TextView) findViewById(R.id.pizzaSize)).setText(item.getSizeName());
        ((TextView) findViewById(R.id.description)).setText(item.getDescription());
        // Without a price the price view keeps its layout text.
        if (item.getPrice() != null) {
            ((TextView) findViewById(R.id.pizzaPrice)).setText(Utils.doubleToFormattedString(item.getPrice()));
        }
        // The image path is the item's src appended to a fixed host; no_image shows while loading
        // and on failure, and dontAnimate skips the fade.
        Glide.with(this)
                .load("https://menu.example" + item.getSrc())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into((ImageView) findViewById(R.id.image));
    }
}
