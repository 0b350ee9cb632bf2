/*
 * An on-screen gamepad overlay: it inflates a layout of directional pads and buttons, becomes the
 * touch listener of each control, and turns touches into GamePadListener callbacks carrying a
 * Direction or Button plus the raw MotionEvent action. A directional pad maps the touch point to
 * one of eight 45-degree sectors around the pad's centre. Every pad except the PSP action pad also
 * draws a highlight for that sector. The visible pad group comes from setSystem, while the extra
 * buttons shown come from default SharedPreferences read on every init. Saved positions are
 * applied after the first layout, and resetViews rebuilds everything in that same order.
 */
package ua.com.brivemex.md2genemulator.gui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.R;

public class GamePadView extends ConstraintLayout implements View.OnTouchListener {

    /**
     * Starts as an implementation whose default methods do nothing, so dispatch can call it
     * without null checks; removeGamePadListener puts such a no-op back.
     */
    private GamePadListener gamePadListener = new GamePadListener() {};
    private View mdPad;
    private View nesPad;
    private View pspPad;
    private View btn_save;
    private View btn_load;
    /**
     * Last system key passed to setSystem, kept so resetViews can reapply the pad group after
     * re-inflating.
     */
    private String system;
    private final ViewSaveStateHelper viewSaveStateHelper = new ViewSaveStateHelper();

    /**
     * Click listener for the save and load buttons, stored so initViews can attach it again to the
     * fresh buttons each time the layout is inflated.
     */
    private OnClickListener viewClickListener = view -> {};

    public GamePadView(Context context) {
        super(context);
        initUI();
    }

    public GamePadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public GamePadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    public GamePadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initUI();
    }

    public void setGamePadListener(GamePadListener gamePadListener) {
        this.gamePadListener = gamePadListener;
    }

    /**
     * Stores the listener and attaches it at once if the buttons already exist; each later
     * initViews attaches the stored one again.
     */
    public void setOnViewClickListener(@NonNull OnClickListener listener) {
        if (listener != null) {
            viewClickListener = listener;
            if (btn_save != null && btn_load != null) {
                btn_save.setOnClickListener(listener);
                btn_load.setOnClickListener(viewClickListener);
            }
        }
    }

    public void removeGamePadListener() {
        this.gamePadListener = new GamePadListener() {};
    }

    private void initUI() {
        // Inflates the pad layout with this view as parent, so every control becomes a child that
        // findViewById can find.
        inflate(this.getContext(), R.layout.view_virtual_keypad, this);
        initViews();

        // Position restore waits for the first global layout so the children are laid out first;
        // the listener removes itself so later layout passes do not reapply the saved positions.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewSaveStateHelper.restoreSavedPositions(GamePadView.this);
            }
        });

    }

    private void initViews() {
        View btn_md_gpad = this.findViewById(R.id.btn_md_gpad);
        View btn_nes_gpad = this.findViewById(R.id.btn_nes_gpad);
        View btn_psp_dpad = this.findViewById(R.id.btn_psp_dpad);
        View btn_psp_gpad = this.findViewById(R.id.btn_psp_gpad);
        View btn_start = this.findViewById(R.id.btn_start);
        View btn_select = this.findViewById(R.id.btn_select);
        View btn_mode = this.findViewById(R.id.btn_mode);
        View btn_a = this.findViewById(R.id.btn_A);
        View btn_b = this.findViewById(R.id.btn_B);
        View btn_c = this.findViewById(R.id.btn_C);
        View btn_x = this.findViewById(R.id.btn_X);
        View btn_y = this.findViewById(R.id.btn_Y);
        View btn_z = this.findViewById(R.id.btn_Z);
        View btn_nes_A = this.findViewById(R.id.btn_nes_A);
        View btn_nes_B = this.findViewById(R.id.btn_nes_B);
        View btn_left_shift = this.findViewById(R.id.btn_left_shift);
        View btn_right_shift = this.findViewById(R.id.btn_right_shift);
        View btn_cross = this.findViewById(R.id.btn_cross);
        View btn_circle = this.findViewById(R.id.btn_circle);
        View btn_triangle = this.findViewById(R.id.btn_triangle);
        View btn_square = this.findViewById(R.id.btn_square);
        btn_save = this.findViewById(R.id.btn_save2);
        btn_load = this.findViewById(R.id.btn_load);

        btn_md_gpad.setOnTouchListener(this);
        btn_nes_gpad.setOnTouchListener(this);
        btn_psp_dpad.setOnTouchListener(this);
        btn_psp_gpad.setOnTouchListener(this);
        btn_start.setOnTouchListener(this);
        btn_select.setOnTouchListener(this);
        btn_mode.setOnTouchListener(this);
        btn_a.setOnTouchListener(this);
        btn_b.setOnTouchListener(this);
        btn_c.setOnTouchListener(this);
        btn_x.setOnTouchListener(this);
        btn_y.setOnTouchListener(this);
        btn_z.setOnTouchListener(this);
        btn_nes_A.setOnTouchListener(this);
        btn_nes_B.setOnTouchListener(this);
        btn_left_shift.setOnTouchListener(this);
        btn_right_shift.setOnTouchListener(this);
        btn_cross.setOnTouchListener(this);
        btn_circle.setOnTouchListener(this);
        btn_triangle.setOnTouchListener(this);
        btn_square.setOnTouchListener(this);

        // Each control gets a fixed string tag, mostly matching its id name; save and load are
        // tagged too although they have no touch listener.
        btn_md_gpad.setTag("btn_md_gpad");
        btn_nes_gpad.setTag("btn_nes_gpad");
        btn_psp_dpad.setTag("btn_psp_dpad");
        btn_psp_gpad.setTag("btn_psp_gpad");
        btn_start.setTag("btn_start");
        btn_select.setTag("btn_select");
        btn_mode.setTag("btn_mode");
        btn_a.setTag("btn_A");
        btn_b.setTag("btn_B");
        btn_c.setTag("btn_C");
        btn_x.setTag("btn_X");
        btn_y.setTag("btn_Y");
        btn_z.setTag("btn_Z");
        btn_nes_A.setTag("btn_nes_A");
        btn_nes_B.setTag("btn_nes_B");
        btn_left_shift.setTag("btn_left_shift");
        btn_right_shift.setTag("btn_right_shift");
        btn_cross.setTag("btn_cross");
        btn_circle.setTag("btn_circle");
        btn_triangle.setTag("btn_triangle");
        btn_square.setTag("btn_square");
        btn_save.setTag("btn_save");
        btn_load.setTag("btn_load");

        // Attaches whatever click listener was last set, which is the no-op by default.
        btn_load.setOnClickListener(viewClickListener);
        btn_save.setOnClickListener(viewClickListener);

        // Applies the preference-driven visibility each time the views are built, so a reset picks
        // up changed settings.
        refreshControlsAvailability();

        mdPad = findViewById(R.id.md_pad);
        nesPad = findViewById(R.id.nes_pad);
        pspPad = findViewById(R.id.psp_pad);
    }

    public void restoreSavedViewStates() {
        viewSaveStateHelper.restoreSavedPositions(this);
    }


    /**
     * Routes by view id. The PSP action pad and the three directional pads go through sector
     * detection, and each other control maps to a single Button. Returning false does not consume
     * the event, so the touched view's own onTouchEvent still runs.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.btn_psp_gpad) {
            handleCrossEventPSP(event, v);
        } else if (v.getId() == R.id.btn_md_gpad || v.getId() == R.id.btn_psp_dpad
                || v.getId() == R.id.btn_nes_gpad) {
            handleCrossEvent(event, v);
        } else if (v.getId() == R.id.btn_start) {
            handleButton(Button.START, event.getAction());
        } else if (v.getId() == R.id.btn_select) {
            handleButton(Button.SELECT, event.getAction());
        } else if (v.getId() == R.id.btn_mode) {
            handleButton(Button.MODE, event.getAction());
        } else if (v.getId() == R.id.btn_A) {
            handleButton(Button.BTN_GEN_A, event.getAction());
        } else if (v.getId() == R.id.btn_B) {
            handleButton(Button.BTN_GEN_B, event.getAction());
        } else if (v.getId() == R.id.btn_C) {
            handleButton(Button.BTN_GEN_C, event.getAction());
        } else if (v.getId() == R.id.btn_X) {
            handleButton(Button.BTN_GEN_X, event.getAction());
        } else if (v.getId() == R.id.btn_Y) {
            handleButton(Button.BTN_GEN_Y, event.getAction());
        } else if (v.getId() == R.id.btn_Z) {
            handleButton(Button.BTN_GEN_Z, event.getAction());
        } else if (v.getId() == R.id.btn_left_shift) {
            handleButton(Button.SHIFT_LEFT, event.getAction());
        } else if (v.getId() == R.id.btn_right_shift) {
            handleButton(Button.SHIFT_RIGHT, event.getAction());
        } else if (v.getId() == R.id.btn_nes_A) {
            handleButton(Button.BTN_NES_A, event.getAction());
        } else if (v.getId() == R.id.btn_nes_B) {
            handleButton(Button.BTN_NES_B, event.getAction());
        } else if (v.getId() == R.id.btn_right_shift) {
            handleButton(Button.BTN_NES_B, event.getAction());
        } else if (v.getId() == R.id.btn_circle) {
            handleButton(Button.BTN_CIRCLE, event.getAction());
        } else if (v.getId() == R.id.btn_cross) {
            handleButton(Button.BTN_CROSS, event.getAction());
        } else if (v.getId() == R.id.btn_triangle) {
            handleButton(Button.BTN_TRIANGLE, event.getAction());
        } else if (v.getId() == R.id.btn_square) {
            handleButton(Button.BTN_SQUARE, event.getAction());
        }
        return false;
    }


    /**
     * The listener is notified before the highlight is drawn, and both get the same computed
     * sector and action.
     */
    private void handleCrossEvent(MotionEvent event, View v) {
        Direction direction = getDirection(event, v);
        gamePadListener.onDirection(direction, event.getAction());
        highlightDirection(direction, event.getAction(), v);
    }

    /**
     * The PSP action pad uses the same sector detection but reports through onPSPDirection and
     * draws no highlight.
     */
    private void handleCrossEventPSP(MotionEvent event, View v) {
        Direction direction = getDirection(event, v);
        gamePadListener.onPSPDirection(direction, event.getAction());
    }

    private void highlightDirection(Direction direction, int action, View v) {

        // The old highlight is cleared first, so ACTION_UP leaves the pad with no foreground and a
        // sector change swaps images instead of stacking them.
        v.setForeground(null);

        if (action == MotionEvent.ACTION_UP) {
            return;
        }

        // Zero means no drawable; NONE matches no case and keeps it, so no foreground is set.
        int drawableRes = 0;
        switch (direction) {
            case CROSS_UP_LEFT:
                drawableRes = R.drawable.gamepad_btn_up_left;
                break;
            case CROSS_UP:
                drawableRes = R.drawable.gamepad_btn_up;
                break;
            case CROSS_UP_RIGHT:
                drawableRes = R.drawable.gamepad_btn_up_right;
                break;
            case CROSS_RIGHT:
                drawableRes = R.drawable.gamepad_btn_right;
                break;
            case CROSS_DOWN_RIGHT:
                drawableRes = R.drawable.gamepad_btn_down_right;
                break;
            case CROSS_DOWN:
                drawableRes = R.drawable.gamepad_btn_down;
                break;
            case CROSS_DOWN_LEFT:
                drawableRes = R.drawable.gamepad_btn_down_left;
                break;
            case CROSS_LEFT:
                drawableRes = R.drawable.gamepad_btn_left;
                break;
        }

        if (drawableRes != 0) {
            v.setForeground(ResourcesCompat.getDrawable(getResources(), drawableRes, null));
        }
    }

    private void handleButton(Button button, int action) {
        gamePadListener.onButton(button, action);
    }

    private Direction getDirection(MotionEvent event, View v) {
        // Offsets the touch from the pad centre and flips Y, because screen Y grows downward while
        // atan2 expects Y upward; the result is in degrees from -180 to 180, with 0 pointing right
        // and 90 pointing up.
        float x = event.getX() - (v.getWidth() / 2.0f);
        float y = -(event.getY() - (v.getHeight() / 2.0f));
        double angle = Math.toDegrees(Math.atan2(y, x));

        // Eight sectors about 45 degrees wide. Example: a touch at (75, 25) in a 100x100 pad gives
        // x = 25, y = 25 and angle 45, so CROSS_UP_RIGHT. A touch exactly at the centre gives
        // atan2(0, 0) = 0 and so CROSS_RIGHT.
        if (angle >= -22 && angle < 23) {
            return Direction.CROSS_RIGHT;
        } else if (angle >= 23 && angle < 68) {
            return Direction.CROSS_UP_RIGHT;
        } else if (angle >= 68 && angle < 113) {
            return Direction.CROSS_UP;
        } else if (angle >= 113 && angle < 158) {
            return Direction.CROSS_UP_LEFT;
        } else if (angle >= 158 || angle < -158) {
            return Direction.CROSS_LEFT;
        } else if (angle >= -158 && angle < -113) {
            return Direction.CROSS_DOWN_LEFT;
        } else if (angle >= -113 && angle < -68) {
            return Direction.CROSS_DOWN;
        } else if (angle >= -68 && angle < -22) {
            return Direction.CROSS_DOWN_RIGHT;
        } else {
            // The ranges above cover the whole circle, so this branch is reached only when angle
            // is NaN.
            return Direction.NONE;
        }

    }

    /**
     * Public so callers can re-read the default shared preferences after settings change.
     */
    public void refreshControlsAvailability() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // When controls are hidden, the whole pad becomes INVISIBLE and the per-button visibility
        // below is left as it was.
        boolean isControlsHidden = preferences.getBoolean("hidden_controls_mode_tag", false);
        checkViewVisibility(isControlsHidden);
        if (isControlsHidden) {
            return;
        }

        int padMode = preferences.getInt("gen_settings_gamepad_mode", 1);
        int btnMode = preferences.getInt("gen_settings_extrabutton_mode", BuildHelper.DEFAULT_EXTRA_BUTTON_MODE);

        // Extra button mode 1 shows MODE only, 2 shows both shoulder buttons only, and any other
        // value hides all three; INVISIBLE keeps their layout space.
        switch (btnMode) {
            case 1:
                findViewById(R.id.btn_mode).setVisibility(VISIBLE);
                findViewById(R.id.btn_left_shift).setVisibility(INVISIBLE);
                findViewById(R.id.btn_right_shift).setVisibility(INVISIBLE);
                break;
            case 2:
                findViewById(R.id.btn_mode).setVisibility(INVISIBLE);
                findViewById(R.id.btn_left_shift).setVisibility(VISIBLE);
                findViewById(R.id.btn_right_shift).setVisibility(VISIBLE);
                break;
            default:
                findViewById(R.id.btn_mode).setVisibility(INVISIBLE);
                findViewById(R.id.btn_left_shift).setVisibility(INVISIBLE);
                findViewById(R.id.btn_right_shift).setVisibility(INVISIBLE);
                break;
        }

        // Pad mode 1, the default, shows X, Y and Z; any other value hides them.
        if (padMode == 1) {
            findViewById(R.id.btn_X).setVisibility(VISIBLE);
            findViewById(R.id.btn_Y).setVisibility(VISIBLE);
            findViewById(R.id.btn_Z).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.btn_X).setVisibility(INVISIBLE);
            findViewById(R.id.btn_Y).setVisibility(INVISIBLE);
            findViewById(R.id.btn_Z).setVisibility(INVISIBLE);
        }
    }

    private void checkViewVisibility(boolean isControlsHidden) {
        int visibility = isControlsHidden ? View.INVISIBLE : View.VISIBLE;
        this.setVisibility(visibility);
    }

    /**
     * Switches the pad group immediately and remembers the key for resetViews.
     */
    public void setSystem(String system) {
        this.system = system;
        prepareSystem();
    }

    private void prepareSystem() {
        // Shows exactly one pad group: md, nes or gba (both use the NES pad), or psp. Any other
        // key leaves the current visibility unchanged.
        switch (system) {
            case "md":
                nesPad.setVisibility(INVISIBLE);
                pspPad.setVisibility(INVISIBLE);
                mdPad.setVisibility(VISIBLE);
                break;
            case "nes":
            case "gba":
                mdPad.setVisibility(INVISIBLE);
                pspPad.setVisibility(INVISIBLE);
                nesPad.setVisibility(VISIBLE);
                break;
            case "psp":
                nesPad.setVisibility(INVISIBLE);
                mdPad.setVisibility(INVISIBLE);
                pspPad.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Order matters. Children are removed before re-inflating so controls are not duplicated,
     * initUI re-binds listeners and queues the position restore, and prepareSystem reapplies the
     * stored system to the fresh pad groups.
     */
    public void resetViews() {
        removeAllViews();
        initUI();
        prepareSystem();
    }

    /**
     * Every method defaults to a no-op, so implementers override only what they need; action is
     * the raw MotionEvent action value.
     */
    public interface GamePadListener {
        default void onDirection(Direction direction, int action) {
        }

        default void onPSPDirection(Direction direction, int action) {
        }

        default void onButton(Button button, int action) {
        }

    }

    /**
     * The eight CROSS values are the sectors getDirection returns; NONE is the fallback when no
     * sector matches.
     */
    public enum Direction {
        CROSS_UP_LEFT, CROSS_UP, CROSS_UP_RIGHT, CROSS_RIGHT,
        CROSS_DOWN_RIGHT, CROSS_DOWN, CROSS_DOWN_LEFT, CROSS_LEFT, NONE
    }

    public enum Button {
        START, SELECT, MODE, SHIFT_RIGHT, SHIFT_LEFT,
        BTN_GEN_A, BTN_GEN_B, BTN_GEN_C, BTN_GEN_X, BTN_GEN_Y, BTN_GEN_Z,
        BTN_NES_A, BTN_NES_B,
        BTN_CIRCLE, BTN_CROSS, BTN_TRIANGLE, BTN_SQUARE
    }
}
