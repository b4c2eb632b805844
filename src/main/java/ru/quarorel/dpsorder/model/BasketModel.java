package ru.quarorel.dpsorder.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;

/**
 * The basket, one for the app. A line is a menu item in one option; a null option in a count or a
 * removal stands for every option of the item.
 */
public class BasketModel {
    private static final BasketModel instance = new BasketModel();

    private final List<BasketProductModel> products = new ArrayList<>();

    public static BasketModel getInstance() {
        return instance;
    }

    /**
     * Pieces of menuItemId in the basket, in the given option, or in every option when it is null
     * and exactOption is false. The basket keeps no ingredients, cooking options or comments, so
     * those arguments do not narrow the count.
     */
    public synchronized int getProductCount(int menuItemId, String option, boolean exactOption, List<String> ingredients,
                                            List<String> cookingOptions, String comment) {
        int count = 0;
        for (BasketProductModel product : products) {
            if (product.getMenuItemId() == menuItemId && matches(product, option, exactOption)) {
                count += product.getCount();
            }
        }
        return count;
    }

    public int getProductCount(BasketProductModel product) {
        return getProductCount(product.getMenuItemId(), product.getOption(), false, null, null, null);
    }

    private static boolean matches(BasketProductModel line, String option, boolean exactOption) {
        return option == null ? !exactOption || line.getOption() == null : option.equals(line.getOption());
    }

    /**
     * Adds product's count to the line of the same item and option, or opens a new line.
     */
    public synchronized void addProduct(BasketProductModel product) {
        for (BasketProductModel line : products) {
            if (line.getMenuItemId() == product.getMenuItemId() && matches(line, product.getOption(), true)) {
                line.setCount(line.getCount() + product.getCount());
                return;
            }
        }
        BasketProductModel line = new BasketProductModel(product.getMenuItemId());
        line.setOption(product.getOption());
        line.setCount(product.getCount());
        products.add(line);
        refreshTexts();
    }

    /**
     * Takes one piece off the first matching line, and drops the line when it reaches 0.
     */
    public synchronized void removeProduct(BasketProductModel product) {
        for (Iterator<BasketProductModel> it = products.iterator(); it.hasNext(); ) {
            BasketProductModel line = it.next();
            if (line.getMenuItemId() == product.getMenuItemId() && matches(line, product.getOption(), false)) {
                line.setCount(line.getCount() - 1);
                if (line.getCount() <= 0) it.remove();
                return;
            }
        }
    }

    /**
     * Drops every matching line, whatever its count.
     */
    public synchronized void removeProductFully(BasketProductModel product) {
        for (Iterator<BasketProductModel> it = products.iterator(); it.hasNext(); ) {
            BasketProductModel line = it.next();
            if (line.getMenuItemId() == product.getMenuItemId() && matches(line, product.getOption(), false)) {
                it.remove();
            }
        }
    }

    /**
     * Re-reads each line's name and price from the menu, which may have been loaded again.
     */
    public synchronized void refreshTexts() {
        for (BasketProductModel line : products) {
            MenuCategoryItem item = RealmManager.getInstance().getMenuItem(line.getMenuItemId());
            if (item != null) {
                line.name = item.getName();
                line.price = item.getPrice();
            }
        }
    }
}
