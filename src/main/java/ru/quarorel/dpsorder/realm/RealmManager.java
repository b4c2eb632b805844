package ru.quarorel.dpsorder.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;

/**
 * The menu last loaded from the server, kept in memory. Empty until the splash loads it, and
 * again after the process is restarted.
 */
public class RealmManager {
    private static final RealmManager instance = new RealmManager();

    private volatile List<MenuCategory> categories = new ArrayList<>();
    private volatile List<MenuCategoryItem> items = new ArrayList<>();

    public static RealmManager getInstance() {
        return instance;
    }

    public void saveMenu(List<MenuCategory> categories, List<MenuCategoryItem> items) {
        this.categories = categories;
        this.items = items;
    }

    /**
     * The menu's categories in menu order, the favourites one included.
     */
    public List<MenuCategory> getMenu() {
        return categories;
    }

    /**
     * A new list of the items, in menu order, whose name holds query in any case; every item for
     * an empty query.
     */
    public List<MenuCategoryItem> searchMenuItems(String query) {
        String needle = query.toLowerCase(Locale.getDefault());
        List<MenuCategoryItem> result = new ArrayList<>();
        for (MenuCategoryItem item : items) {
            if (item.getName().toLowerCase(Locale.getDefault()).contains(needle)) {
                result.add(item);
            }
        }
        return result;
    }

    public MenuCategoryItem getMenuItem(Integer id) {
        for (MenuCategoryItem item : items) {
            if (id != null && item.getId() == id) return item;
        }
        return null;
    }

    public MenuCategory getMenuCategory(Integer id) {
        for (MenuCategory category : categories) {
            if (id != null && category.getId() == id) return category;
        }
        return null;
    }

    /**
     * The category that holds the dish, or null when the dish or its category is unknown.
     */
    public MenuCategory getMenuCategoryByDish(int dishId) {
        MenuCategoryItem item = getMenuItem(dishId);
        return item == null ? null : getMenuCategory(item.getParentMenu());
    }

    public String getMenuCategoryImage(Integer categoryId) {
        MenuCategory category = getMenuCategory(categoryId);
        return category == null ? null : category.getImage();
    }
}
