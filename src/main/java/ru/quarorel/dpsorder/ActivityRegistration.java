package ru.quarorel.dpsorder;

/**
 * A screen of other flavours of the app; this one only tells it apart in LifecycleHandler.
 */
public class ActivityRegistration extends BaseDPSOrderActivity {
}
