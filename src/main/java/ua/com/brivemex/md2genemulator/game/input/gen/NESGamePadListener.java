/*
 * Follows the same translation as the Mega Drive listener, but for the NES button set: START,
 * SELECT, A, B and the two shoulders become gamepad key codes. Directions go through
 * MDGamePadListener.toDirectionEvent, so both pads share its vector and release rules.
 */
package ua.com.brivemex.md2genemulator.game.input.gen;

import android.view.KeyEvent;

import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.view.GamePadView;
import ua.com.brivemex.md2genemulator.multi_core.RetroGameView;

/**
 * Turns the NES pad's input (also used for GBA) into RetroGameView control events: the d-pad into
 * directions, START, SELECT, A, B and the GBA shoulder shifts into gamepad key codes.
 */
public class NESGamePadListener implements GamePadView.GamePadListener {
    private final FragmentGameViewModel.EventListener modelEventListener;

    public NESGamePadListener(FragmentGameViewModel.EventListener modelEventListener) {
        this.modelEventListener = modelEventListener;
    }

    @Override
    public void onButton(GamePadView.Button button, int action) {
        int id;
        switch (button) {
            case START: id = KeyEvent.KEYCODE_BUTTON_START;
                break;
            case SELECT: id = KeyEvent.KEYCODE_BUTTON_SELECT;
                break;
            case BTN_NES_A: id = KeyEvent.KEYCODE_BUTTON_A;
                break;
            case BTN_NES_B: id = KeyEvent.KEYCODE_BUTTON_B;
                break;
            case SHIFT_LEFT: id = KeyEvent.KEYCODE_BUTTON_L1;
                break;
            case SHIFT_RIGHT: id = KeyEvent.KEYCODE_BUTTON_R1;
                break;
            default:
                // Mega Drive buttons such as BTN_GEN_C or MODE land here and send no event.
                return;
        }
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        modelEventListener.onControlEvent(new RetroGameView.ControlEvent.Button(id, action, pressed));
    }

    @Override
    public void onDirection(GamePadView.Direction direction, int action) {
        // Because both pads share this helper, any change to it alters direction handling on both.
        modelEventListener.onControlEvent(MDGamePadListener.toDirectionEvent(direction, action));
    }
}
