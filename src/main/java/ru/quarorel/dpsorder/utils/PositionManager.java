package ru.quarorel.dpsorder.utils;

/**
 * Location tracking for nearby-restaurant notices. NEAR_RESTORANT_NOTIFICATION is off in this
 * build, so nothing starts tracking and stop has nothing to release.
 */
public class PositionManager {
    private static final PositionManager instance = new PositionManager();

    public static PositionManager getInstance() {
        return instance;
    }

    public void stop() {
    }
}
