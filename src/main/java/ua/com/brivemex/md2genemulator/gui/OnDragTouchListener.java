package ua.com.brivemex.md2genemulator.gui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves its view with the finger and reports where a drag starts and ends.
 */
public class OnDragTouchListener implements View.OnTouchListener {

    public interface OnDragActionListener {
        void onDragStart(View view);

        void onDragEnd(View view);
    }

    private final View view;
    private final OnDragActionListener listener;
    private float offsetX;
    private float offsetY;

    public OnDragTouchListener(View view, OnDragActionListener listener) {
        this.view = view;
        this.listener = listener;
    }

    /**
     * Uses screen (raw) coordinates, which do not shift while the view moves under the finger.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                offsetX = view.getX() - event.getRawX();
                offsetY = view.getY() - event.getRawY();
                listener.onDragStart(view);
                return true;
            case MotionEvent.ACTION_MOVE:
                view.setX(event.getRawX() + offsetX);
                view.setY(event.getRawY() + offsetY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onDragEnd(view);
                return true;
            default:
                return false;
        }
    }
}
