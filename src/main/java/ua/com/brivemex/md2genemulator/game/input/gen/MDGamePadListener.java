/*
 * Translates GamePadView callbacks into RetroGameView control events and forwards them to the view
 * model's EventListener. Buttons become Android gamepad key codes, and directions become unit
 * dx/dy vectors through toDirectionEvent, which the NES listener also calls. A button outside the
 * mapped set is dropped without any event.
 */
package ua.com.brivemex.md2genemulator.game.input.gen;

import android.view.KeyEvent;

import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.view.GamePadView;
import ua.com.brivemex.md2genemulator.multi_core.RetroGameView;

/**
 * Turns the Mega Drive pad's input into RetroGameView control events: the d-pad into directions,
 * START, MODE, A/B/C, X/Y/Z and the shifts into gamepad key codes.
 */
public class MDGamePadListener implements GamePadView.GamePadListener {
    private final FragmentGameViewModel.EventListener modelEventListener;

    public MDGamePadListener(FragmentGameViewModel.EventListener modelEventListener) {
        this.modelEventListener = modelEventListener;
    }

    @Override
    public void onButton(GamePadView.Button button, int action) {
        int id;
        switch (button) {
            case START: id = KeyEvent.KEYCODE_BUTTON_START;
                break;
            // The Mega Drive's MODE sits where other pads have SELECT.
            case MODE:
            case SELECT: id = KeyEvent.KEYCODE_BUTTON_SELECT;
                break;
            case BTN_GEN_A: id = KeyEvent.KEYCODE_BUTTON_A;
                break;
            case BTN_GEN_B: id = KeyEvent.KEYCODE_BUTTON_B;
                break;
            case BTN_GEN_C: id = KeyEvent.KEYCODE_BUTTON_C;
                break;
            case BTN_GEN_X: id = KeyEvent.KEYCODE_BUTTON_X;
                break;
            case BTN_GEN_Y: id = KeyEvent.KEYCODE_BUTTON_Y;
                break;
            case BTN_GEN_Z: id = KeyEvent.KEYCODE_BUTTON_Z;
                break;
            case SHIFT_LEFT: id = KeyEvent.KEYCODE_BUTTON_L1;
                break;
            case SHIFT_RIGHT: id = KeyEvent.KEYCODE_BUTTON_R1;
                break;
            // Buttons with no Mega Drive meaning, such as BTN_NES_A, return here and send nothing.
            default:
                return;
        }
        // Only ACTION_DOWN counts as pressed; the raw action is still passed along, so the
        // receiver can tell a release from other actions.
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        modelEventListener.onControlEvent(new RetroGameView.ControlEvent.Button(id, action, pressed));
    }

    @Override
    public void onDirection(GamePadView.Direction direction, int action) {
        modelEventListener.onControlEvent(toDirectionEvent(direction, action));
    }

    /**
     * Shared with NESGamePadListener. Negative y is up; ACTION_UP and NONE give 0/0.
     */
    static RetroGameView.ControlEvent.Direction toDirectionEvent(GamePadView.Direction direction, int action) {
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        int dx = 0, dy = 0;
        // Any action other than ACTION_UP keeps the vector but reports pressed as false. For
        // example, CROSS_UP_RIGHT with ACTION_MOVE gives dx 1, dy -1, pressed false, while
        // CROSS_DOWN_LEFT with ACTION_DOWN gives dx -1, dy 1, pressed true.
        if (action != KeyEvent.ACTION_UP) {
            switch (direction) {
                case CROSS_LEFT: dx = -1;
                    break;
                case CROSS_UP_LEFT: dx = -1; dy = -1;
                    break;
                case CROSS_UP: dy = -1;
                    break;
                case CROSS_UP_RIGHT: dx = 1; dy = -1;
                    break;
                case CROSS_RIGHT: dx = 1;
                    break;
                case CROSS_DOWN_RIGHT: dx = 1; dy = 1;
                    break;
                case CROSS_DOWN: dy = 1;
                    break;
                case CROSS_DOWN_LEFT: dx = -1; dy = 1;
                    break;
                default:
                    break;
            }
        }
        // The leading 0 is the same for every direction event built here.
        return new RetroGameView.ControlEvent.Direction(0, dx, dy, pressed);
    }
}
