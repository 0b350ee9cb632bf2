package ua.com.brivemex.md2genemulator.gui;

import android.view.View;
import android.widget.SeekBar;

/**
 * Scales its view with a 0-100 seek bar: progress maps linearly to a scale from MIN_SCALE (0)
 * to MAX_SCALE (100), so 50 is 1.25.
 */
public class ScaleBarListener implements SeekBar.OnSeekBarChangeListener {

    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 2.0f;
    private static final int MAX_PROGRESS = 100;

    public interface OnScaleCompleteListener {
        void onScaleComplete();
    }

    private final View view;
    private final OnScaleCompleteListener listener;

    public ScaleBarListener(View view, OnScaleCompleteListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public static float getScaleFromProgress(int progress) {
        return MIN_SCALE + (MAX_SCALE - MIN_SCALE) * progress / MAX_PROGRESS;
    }

    /**
     * The inverse of getScaleFromProgress, rounded and kept within 0-100.
     */
    public static int getProgressFromScale(float scale) {
        int progress = Math.round((scale - MIN_SCALE) * MAX_PROGRESS / (MAX_SCALE - MIN_SCALE));
        return Math.max(0, Math.min(MAX_PROGRESS, progress));
    }

    /**
     * A progress that already stands for the view's scale (as when the bar is set to show the
     * selected view) leaves the scale untouched, so selecting a view never rescales it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress == getProgressFromScale(view.getScaleX())) return;
        float scale = getScaleFromProgress(progress);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onScaleComplete();
    }
}
