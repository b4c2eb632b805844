package ru.quarorel.dpsorder.model;

/**
 * One line of the basket: a menu item, in one option or none, and how many of it.
 */
public class BasketProductModel {
    private final int menuItemId;
    private int count;
    private String option;
    String name;
    Double price;

    public BasketProductModel(int menuItemId) {
        this.menuItemId = menuItemId;
    }

    public int getMenuItemId() {
        return menuItemId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
