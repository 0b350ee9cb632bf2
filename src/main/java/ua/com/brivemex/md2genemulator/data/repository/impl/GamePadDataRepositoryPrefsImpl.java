/*
 * Keeps each on-screen pad control's position and scale in the Prefs singleton, under keys built
 * as prefix + tag + suffix. Each tag owns two int keys for the point and one float key for the
 * scale. Reads return null unless every key they need is present, so callers can fall back to a
 * default layout.
 */
package ua.com.brivemex.md2genemulator.data.repository.impl;

import android.graphics.Point;

import ua.com.brivemex.md2genemulator.data.repository.GamePadDataRepository;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * GamePadDataRepository over Prefs: x and y of a point under two keys per tag, the scale under a
 * third; null clears them.
 */
public class GamePadDataRepositoryPrefsImpl implements GamePadDataRepository {

    /**
     * For the tag "start" the keys are "gamepad_start_x", "gamepad_start_y" and
     * "gamepad_start_scale"; changing the prefix or a suffix leaves values saved under the old
     * keys unread.
     */
    private static final String KEY_PREFIX = "gamepad_";
    private static final String X_SUFFIX = "_x";
    private static final String Y_SUFFIX = "_y";
    private static final String SCALE_SUFFIX = "_scale";

    private final Prefs prefs = Prefs.getInstance();

    @Override
    public Point getPointWithTag(String tag) {
        Integer x = prefs.getNullableInt(KEY_PREFIX + tag + X_SUFFIX);
        Integer y = prefs.getNullableInt(KEY_PREFIX + tag + Y_SUFFIX);
        // Both coordinates must be stored; if only one is present the point counts as not saved.
        if (x == null || y == null) return null;
        return new Point(x, y);
    }

    @Override
    public Float getScaleWithTag(String tag) {
        return prefs.getNullableFloat(KEY_PREFIX + tag + SCALE_SUFFIX);
    }

    @Override
    public void savePointForTag(Point point, String tag) {
        // A null point passes null for both coordinates, so the x and y keys are always written
        // together.
        prefs.saveNullableInt(KEY_PREFIX + tag + X_SUFFIX, point == null ? null : point.x);
        prefs.saveNullableInt(KEY_PREFIX + tag + Y_SUFFIX, point == null ? null : point.y);
    }

    @Override
    public void saveScaleForTag(Float scale, String tag) {
        prefs.saveNullableFloat(KEY_PREFIX + tag + SCALE_SUFFIX, scale);
    }
}
