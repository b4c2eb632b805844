package ru.quarorel.dpsorder.utils.analytics;

/**
 * Page names reported to analytics.
 */
public class AnalyticsPages {
    public static final String MENU_PAGE = "menu";
}
