/*
 * Stores and restores the on-screen position and scale of tagged gamepad and settings views
 * through a GamePadDataRepository, here the preferences-backed implementation built in the
 * constructor. The save methods write one view's current X/Y or scale under its tag.
 * restoreSavedPositions walks viewTags, finds each view by tag inside a root view and applies
 * whatever point and scale were stored. restoreToDefaults clears the stored values for the same
 * tags. Only tags listed in viewTags are ever restored or cleared, so a new movable view needs its
 * tag added there.
 */
package ua.com.brivemex.md2genemulator.gui.view;

import android.graphics.Point;
import android.util.Log;
import android.view.View;

import ua.com.brivemex.md2genemulator.data.repository.GamePadDataRepository;
import ua.com.brivemex.md2genemulator.data.repository.impl.GamePadDataRepositoryPrefsImpl;

public class ViewSaveStateHelper {

    //Tags to save and restore view's state
    public static final String btn_md_gpad_tag = "btn_md_gpad";
    public static final String btn_nes_gpad_tag = "btn_nes_gpad";
    public static final String btn_psp_dpad_tag = "btn_psp_dpad";
    public static final String btn_psp_gpad_tag = "btn_psp_gpad";
    public static final String btn_start_tag = "btn_start";
    public static final String btn_select_tag = "btn_select";
    public static final String btn_mode_tag = "btn_mode";

    public static final String btn_A_tag = "btn_A";
    public static final String btn_B_tag = "btn_B";
    public static final String btn_C_tag = "btn_C";
    public static final String btn_X_tag = "btn_X";
    public static final String btn_Y_tag = "btn_Y";
    public static final String btn_Z_tag = "btn_Z";
    public static final String btn_nes_A_tag = "btn_nes_A";
    public static final String btn_nes_B_tag = "btn_nes_B";
    public static final String btn_left_shift_tag = "btn_left_shift";
    public static final String btn_right_shift_tag = "btn_right_shift";

    public static final String btn_square_tag = "btn_square";
    public static final String btn_circle_tag = "btn_circle";
    public static final String btn_triangle_tag = "btn_triangle";
    public static final String btn_cross_tag = "btn_cross";

    //Settings and other buttons
    public static final String settings_panel_tag = "settings_panel";
    public static final String btn_save_tag = "btn_save";
    public static final String btn_load_tag = "btn_load";

    /**
     * Iterated by both restoreSavedPositions and restoreToDefaults; a tag saved through
     * saveNewPosition or saveNewScale but missing here is written but never applied or cleared.
     */
    public static final String[] viewTags = {
            btn_md_gpad_tag, btn_nes_gpad_tag,
            btn_psp_dpad_tag, btn_psp_gpad_tag,
            btn_start_tag, btn_select_tag,
            btn_mode_tag, btn_A_tag,
            btn_B_tag, btn_C_tag,
            btn_X_tag, btn_Y_tag,
            btn_Z_tag, btn_nes_A_tag,
            btn_nes_B_tag, btn_left_shift_tag,
            btn_right_shift_tag, btn_square_tag,
            btn_circle_tag, btn_triangle_tag,
            btn_cross_tag, settings_panel_tag,
            btn_save_tag, btn_load_tag
    };

    private final GamePadDataRepository repository;

    public ViewSaveStateHelper() {
        repository = new GamePadDataRepositoryPrefsImpl();
    }

    /**
     * Tags with no matching view under binding are skipped, and a null point or scale leaves that
     * property as currently laid out, so views with no stored data keep their layout values. The
     * root is invalidated once, after all views are updated.
     */
    public void restoreSavedPositions(View binding) {
        for (String tag : viewTags) {
            View view = binding.findViewWithTag(tag);
            if (view != null) {
                Point point = repository.getPointWithTag(tag);
                Float scale = repository.getScaleWithTag(tag);
                if (point != null) {
                    moveViewToPosition(view, point);
                }
                if (scale != null) {
                    setSavedScale(view, scale);
                }
            }
        }
        binding.invalidate();
    }

    /**
     * Writes null for both point and scale, only for tags whose view is present under binding; it
     * changes stored data only and does not move or rescale the views themselves.
     */
    public void restoreToDefaults(View binding) {
        for (String tag : viewTags) {
            View view = binding.findViewWithTag(tag);
            if (view != null) {
                repository.savePointForTag(null, tag);
                repository.saveScaleForTag(null, tag);
            }
        }
    }

    /**
     * setX and setY set the view's visual left and top, not its layout parameters, by adjusting
     * translation, so the stored point is in the same pixel space as getX and getY.
     */
    public static void moveViewToPosition(View v, Point position) {
        v.setX(position.x);
        v.setY(position.y);
    }

    private void setSavedScale(View view, Float scale) {
        if (scale == null || view == null) {
            return;
        }
        view.setScaleY(scale);
        view.setScaleX(scale);
    }

    /**
     * Coordinates are truncated to int, and (0,0) counts as "no position" and is not saved: a view
     * at X 0.7, Y 0.3 becomes (0,0) and keeps its previously stored point.
     */
    public void saveNewPosition(View target, String tag) {
        if (tag != null) {
            Log.d("TunerView", "ViewTag: " + tag + " X:" + target.getX() + " Y:" + target.getY());
            Point targetPos = new Point((int) target.getX(), (int) target.getY());
            if (targetPos.x == 0 && targetPos.y == 0) return;
            repository.savePointForTag(targetPos, tag);
        }
    }

    /**
     * Only scaleX is stored and setSavedScale applies it to both axes, so uniform scaling is
     * assumed; a scale of 0 is not saved.
     */
    public void saveNewScale(View target, String tag) {
        if (tag != null) {
            Log.d("TunerView", "ViewTag: " + tag + " X:" + target.getScaleX() + " Y:" + target.getScaleY());
            float scale = target.getScaleX();
            if (scale == 0) return;
            repository.saveScaleForTag(scale, tag);
        }
    }

}
