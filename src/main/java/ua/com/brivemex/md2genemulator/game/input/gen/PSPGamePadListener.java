/*
 * Turns touches on an on-screen game pad into RetroGameView control events and sends them to the
 * game view model's event listener. onButton maps a pad button to one or two Android gamepad key
 * codes and emits one Button event per code. onPSPDirection and onDirection map a cross direction
 * to x and y offsets of -1, 0 or 1, and emit a PSPDirection or a Direction event respectively. No
 * state is kept between calls: the pressed flag and the offsets come only from the arguments.
 */
package ua.com.brivemex.md2genemulator.game.input.gen;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.view.GamePadView;
import ua.com.brivemex.md2genemulator.multi_core.RetroGameView;

public class PSPGamePadListener implements GamePadView.GamePadListener{
    private final FragmentGameViewModel.EventListener modelEventListener;

    public PSPGamePadListener(FragmentGameViewModel.EventListener modelEventListener) {
        this.modelEventListener = modelEventListener;
    }

    @Override
    public void onButton(GamePadView.Button button, int action) {
        // True only for ACTION_DOWN, so ACTION_UP and any other action are sent as not pressed,
        // with the action code still attached to each event.
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        List<Integer> ids = new ArrayList<>();
        switch (button) {
            case START: ids.add(KeyEvent.KEYCODE_BUTTON_START);
                break;
            case SELECT: ids.add(KeyEvent.KEYCODE_BUTTON_SELECT);
                break;
            // A shoulder button sends both the first and second trigger of its side, producing two
            // events for one touch.
            case SHIFT_LEFT: ids.add(KeyEvent.KEYCODE_BUTTON_L1);
                ids.add(KeyEvent.KEYCODE_BUTTON_L2);
                break;
            // MODE shares the right shoulder mapping and sends R1 and R2.
            case MODE:
            case SHIFT_RIGHT: ids.add(KeyEvent.KEYCODE_BUTTON_R1);
                ids.add(KeyEvent.KEYCODE_BUTTON_R2);
                break;
            case BTN_CIRCLE: ids.add(KeyEvent.KEYCODE_BUTTON_A);
                break;
            case BTN_CROSS: ids.add(KeyEvent.KEYCODE_BUTTON_B);
                break;
            case BTN_SQUARE: ids.add(KeyEvent.KEYCODE_BUTTON_Y);
                break;
            case BTN_TRIANGLE: ids.add(KeyEvent.KEYCODE_BUTTON_X);
                break;
        }
        // A button with no case leaves the list empty, so nothing is sent.
        for (Integer id : ids) {
            RetroGameView.ControlEvent.Button buttonEvent = new RetroGameView.ControlEvent.Button(id, action, pressed);
            modelEventListener.onControlEvent(buttonEvent);
        }            
    }    

    @Override
    public void onPSPDirection(GamePadView.Direction direction, int action) {
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        int dx = 0, dy = 0;
        // On release the offsets stay 0, so the event centres the direction; other actions, such
        // as a move, still set offsets even though pressed is false.
        if (action != KeyEvent.ACTION_UP) {
            switch (direction) {
                case CROSS_LEFT:
                    dx = -1;
                    break;

                case CROSS_UP_LEFT:
                    dx = -1;
                    dy = -1;
                    break;

                case CROSS_RIGHT:
                    dx = 1;
                    break;

                case CROSS_DOWN_RIGHT:
                    dx = 1;
                    dy = 1;
                    break;

                // Diagonals reuse the next case by falling through: up-right sets dx = 1 and
                // continues on to dy = -1, and down-left sets dx = -1 and continues on to dy = 1.
                case CROSS_UP_RIGHT:
                    dx = 1;
                case CROSS_UP:
                    dy = -1;
                    break;

                case CROSS_DOWN_LEFT:
                    dx = -1;
                case CROSS_DOWN:
                    dy = 1;
                    break;
            }
        }

        RetroGameView.ControlEvent.PSPDirection dirEvent =
                new RetroGameView.ControlEvent.PSPDirection(
                        0, dx, dy, pressed);
        modelEventListener.onControlEvent(dirEvent);
    }

    /**
     * Same mapping as onPSPDirection, but the result is wrapped in a Direction event instead of a
     * PSPDirection event.
     */
    @Override
    public void onDirection(GamePadView.Direction direction, int action) {
        boolean pressed = action == KeyEvent.ACTION_DOWN;
        int dx = 0, dy = 0;
        if (action != KeyEvent.ACTION_UP) {
            switch (direction) {
                case CROSS_LEFT:
                    dx = -1;
                    break;

                case CROSS_UP_LEFT:
                    dx = -1;
                    dy = -1;
                    break;

                case CROSS_RIGHT:
                    dx = 1;
                    break;

                case CROSS_DOWN_RIGHT:
                    dx = 1;
                    dy = 1;
                    break;

                case CROSS_UP_RIGHT:
                    dx = 1;
                case CROSS_UP:
                    dy = -1;
                    break;

                case CROSS_DOWN_LEFT:
                    dx = -1;
                case CROSS_DOWN:
                    dy = 1;
                    break;
            }
        }

        RetroGameView.ControlEvent.Direction dirEvent =
                new RetroGameView.ControlEvent.Direction(
                        0, dx, dy, pressed);
        modelEventListener.onControlEvent(dirEvent);
    }
}
