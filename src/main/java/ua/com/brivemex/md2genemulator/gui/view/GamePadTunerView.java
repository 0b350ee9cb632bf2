/*
 * Lets the user rearrange on-screen game controls. It inflates the tuner layout, gives each
 * control a drag listener and a string tag, and keeps one control selected so the single scale
 * SeekBar acts on it. Starting a drag changes the selection. Ending a drag or finishing a scale
 * change passes the view and its tag to ViewSaveStateHelper for storage. Saved positions are
 * applied after the first layout pass, and setSystem shows the pad group that matches a known
 * system key.
 */
package ua.com.brivemex.md2genemulator.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.gui.OnDragTouchListener;
import ua.com.brivemex.md2genemulator.gui.ScaleBarListener;

public class GamePadTunerView extends ConstraintLayout implements OnDragTouchListener.OnDragActionListener, ScaleBarListener.OnScaleCompleteListener {

    /**
     * Shared by the save callbacks and both restore paths; stored values are keyed by each view's
     * tag string.
     */
    private final ViewSaveStateHelper viewSaveStateHelper = new ViewSaveStateHelper();

    /**
     * Stays null until setOnDoneClickListener is given a non-null listener; the done button calls
     * it.
     */
    private OnDoneClickListener listener;
    /**
     * Kept so that restoreToDefaults can reapply pad visibility after the view tree is rebuilt.
     */
    private String system;
    /**
     * The control the scale bar currently drives; initViews sets it to the MD d-pad, so it is
     * non-null once construction finishes.
     */
    private View selectedControlItem;
    /**
     * The three pad containers are looked up again on every initUI, because restoreToDefaults
     * replaces all children.
     */
    private View mdPad;
    private View nesPad;
    private View pspPad;

    public interface OnDoneClickListener {
        /**
         * Default is a no-op, so implementers may override nothing.
         */
        default void onDone() {}
    }

    public GamePadTunerView(Context context) {
        super(context);
        initUI();
    }

    public GamePadTunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public GamePadTunerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    /**
     * A null argument is ignored, so a listener once set cannot be cleared here.
     */
    public void setOnDoneClickListener(OnDoneClickListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Runs from each constructor and again from restoreToDefaults; each run adds a fresh one-shot
     * layout listener.
     */
    private void initUI() {
        inflate(getContext(), R.layout.view_virtual_keypad_tuner, this);
        initViews();
        // Saved positions can only be applied once the first layout pass is done
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so saved positions are applied only once, not
                // again on every later layout pass.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewSaveStateHelper.restoreSavedPositions(GamePadTunerView.this);
            }
        });
    }

    /**
     * Order matters: stored values are reset, children are dropped and re-inflated from layout
     * defaults, then the current system's pad visibility is reapplied to the new views.
     */
    private void restoreToDefaults() {
        viewSaveStateHelper.restoreToDefaults(this);
        removeAllViews();
        initUI();
        prepareSystem();
    }

    private void initViews() {
        Button mdDpad = findViewById(R.id.btn_md_gpad);
        Button nesDpad = findViewById(R.id.btn_nes_gpad);
        View pspDpad = findViewById(R.id.btn_psp_dpad);
        View pspGpad = findViewById(R.id.btn_psp_gpad);
        Button start = findViewById(R.id.btn_start);
        Button select = findViewById(R.id.btn_select);
        Button mode = findViewById(R.id.btn_mode);
        Button a = findViewById(R.id.btn_A);
        Button b = findViewById(R.id.btn_B);
        Button c = findViewById(R.id.btn_C);
        Button x = findViewById(R.id.btn_X);
        Button y = findViewById(R.id.btn_Y);
        Button z = findViewById(R.id.btn_Z);
        Button nesA = findViewById(R.id.btn_nes_A);
        Button nesB = findViewById(R.id.btn_nes_B);
        Button leftShift = findViewById(R.id.btn_left_shift);
        Button rightShift = findViewById(R.id.btn_right_shift);
        View cross = findViewById(R.id.btn_cross);
        View circle = findViewById(R.id.btn_circle);
        View triangle = findViewById(R.id.btn_triangle);
        View square = findViewById(R.id.btn_square);
        ImageView saveState = findViewById(R.id.btn_save2);
        ImageView loadState = findViewById(R.id.btn_load);
        View btnRestore = findViewById(R.id.btn_restore);
        btnRestore.setOnClickListener(v -> restoreToDefaults());
        View btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(v -> listener.onDone());
        LinearLayout settingsPanel = findViewById(R.id.settings_panel);
        // Each control reports drag start and end back to this view through onDragStart and
        // onDragEnd.
        mdDpad.setOnTouchListener(new OnDragTouchListener(mdDpad, this));
        nesDpad.setOnTouchListener(new OnDragTouchListener(nesDpad, this));
        pspDpad.setOnTouchListener(new OnDragTouchListener(pspDpad, this));
        pspGpad.setOnTouchListener(new OnDragTouchListener(pspGpad, this));
        start.setOnTouchListener(new OnDragTouchListener(start, this));
        select.setOnTouchListener(new OnDragTouchListener(select, this));
        mode.setOnTouchListener(new OnDragTouchListener(mode, this));
        a.setOnTouchListener(new OnDragTouchListener(a, this));
        b.setOnTouchListener(new OnDragTouchListener(b, this));
        c.setOnTouchListener(new OnDragTouchListener(c, this));
        x.setOnTouchListener(new OnDragTouchListener(x, this));
        y.setOnTouchListener(new OnDragTouchListener(y, this));
        z.setOnTouchListener(new OnDragTouchListener(z, this));
        nesA.setOnTouchListener(new OnDragTouchListener(nesA, this));
        nesB.setOnTouchListener(new OnDragTouchListener(nesB, this));
        leftShift.setOnTouchListener(new OnDragTouchListener(leftShift, this));
        rightShift.setOnTouchListener(new OnDragTouchListener(rightShift, this));
        cross.setOnTouchListener(new OnDragTouchListener(cross, this));
        circle.setOnTouchListener(new OnDragTouchListener(circle, this));
        triangle.setOnTouchListener(new OnDragTouchListener(triangle, this));
        square.setOnTouchListener(new OnDragTouchListener(square, this));
        saveState.setOnTouchListener(new OnDragTouchListener(saveState, this));
        loadState.setOnTouchListener(new OnDragTouchListener(loadState, this));
        // These tags, not the resource ids, are the storage keys used in onDragEnd and
        // onScaleComplete; changing one stops previously saved values from matching.
        mdDpad.setTag("btn_md_gpad");
        nesDpad.setTag("btn_nes_gpad");
        pspDpad.setTag("btn_psp_dpad");
        pspGpad.setTag("btn_psp_gpad");
        start.setTag("btn_start");
        select.setTag("btn_select");
        mode.setTag("btn_mode");
        a.setTag("btn_A");
        b.setTag("btn_B");
        c.setTag("btn_C");
        x.setTag("btn_X");
        y.setTag("btn_Y");
        z.setTag("btn_Z");
        nesA.setTag("btn_nes_A");
        nesB.setTag("btn_nes_B");
        leftShift.setTag("btn_left_shift");
        rightShift.setTag("btn_right_shift");
        cross.setTag("btn_cross");
        circle.setTag("btn_circle");
        triangle.setTag("btn_triangle");
        square.setTag("btn_square");
        // The settings panel is tagged but receives no drag listener in this method, and
        // selectActiveView refuses to select it.
        settingsPanel.setTag("settings_panel");
        saveState.setTag("btn_save");
        loadState.setTag("btn_load");

        mdPad = findViewById(R.id.md_pad);
        nesPad = findViewById(R.id.nes_pad);
        pspPad = findViewById(R.id.psp_pad);
        // Must run before initScaleBar, which reads selectedControlItem's scaleX.
        selectActiveView(mdDpad);
        initScaleBar();
    }

    private void initScaleBar() {
        SeekBar scaleBar = findViewById(R.id.scale_bar);
        // Fixes the bar's range at 0–100; ScaleBarListener converts between that progress and the
        // view's scale.
        scaleBar.setMax(100);
        scaleBar.setProgress(ScaleBarListener.getProgressFromScale(selectedControlItem.getScaleX()));
        scaleBar.setOnSeekBarChangeListener(new ScaleBarListener(selectedControlItem, this));
    }

    public void setSystem(String system) {
        this.system = system;
        prepareSystem();
    }

    private void prepareSystem() {
        // A null system returns early; a string matching no case also leaves every pad's
        // visibility unchanged.
        if (system == null) return;
        switch (system) {
            case "md": {
                nesPad.setVisibility(View.INVISIBLE);
                pspPad.setVisibility(View.INVISIBLE);
                mdPad.setVisibility(View.VISIBLE);
                break;
            }
            // GBA reuses the NES pad layout.
            case "gba":
            case "nes": {
                mdPad.setVisibility(View.INVISIBLE);
                pspPad.setVisibility(View.INVISIBLE);
                nesPad.setVisibility(View.VISIBLE);
                break;
            }
            case "psp": {
                nesPad.setVisibility(View.INVISIBLE);
                mdPad.setVisibility(View.INVISIBLE);
                pspPad.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void onDragStart(View view) {
        selectActiveView(view);
    }

    /**
     * Keeps exactly one control marked selected and moves the scale bar binding to it.
     */
    private void selectActiveView(View view) {
        if (view.getId() == R.id.settings_panel) return;
        if (selectedControlItem != null) {
            selectedControlItem.setSelected(false);
        }
        selectedControlItem = view;
        selectedControlItem.setSelected(true);
        setScaleForCurrentView();
    }

    private void setScaleForCurrentView() {
        SeekBar seekBar = findViewById(R.id.scale_bar);
        // The new listener is attached before setProgress, so any change callback from that call
        // targets the newly selected view, not the previous one.
        seekBar.setOnSeekBarChangeListener(new ScaleBarListener(selectedControlItem, this));
        seekBar.setProgress(ScaleBarListener.getProgressFromScale(selectedControlItem.getScaleX()));
    }

    @Override
    public void onDragEnd(View view) {
        // Saves under the view's tag, which initViews set to a String; the cast relies on that.
        viewSaveStateHelper.saveNewPosition(view, (String) view.getTag());
    }

    @Override
    public void onScaleComplete() {
        // Saves the scale of whichever control is selected, the same view the current
        // ScaleBarListener was built for.
        viewSaveStateHelper.saveNewScale(selectedControlItem, (String) selectedControlItem.getTag());
    }
}
