package ru.quarorel.dpsorder.utils.analytics;

/**
 * Where a product was seen, as reported to analytics.
 */
public class AnalyticsProductWhere {
    public static final String GLOBAL_MENU = "global_menu";
}
