package ua.com.brivemex.md2genemulator.data.repository;

import android.graphics.Point;

/**
 * Stores where each on-screen control sits and how large it is, keyed by the control's tag.
 * A null point or scale means "as laid out".
 */
public interface GamePadDataRepository {

    Point getPointWithTag(String tag);

    Float getScaleWithTag(String tag);

    void savePointForTag(Point point, String tag);

    void saveScaleForTag(Float scale, String tag);
}
