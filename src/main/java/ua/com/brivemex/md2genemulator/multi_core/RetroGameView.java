package ua.com.brivemex.md2genemulator.multi_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ua.com.brivemex.stub.core.EmulatorCore;

/**
 * Shows a running game: drives the emulator core about 60 frames a second while resumed, draws
 * its frames scaled to fit the view, and passes control events, state saves and loads and resets
 * to the core.
 */
public class RetroGameView extends View {

    private static final long FRAME_INTERVAL_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private final int[] pixels = new int[EmulatorCore.SCREEN_WIDTH * EmulatorCore.SCREEN_HEIGHT];
    private final Bitmap frame = Bitmap.createBitmap(
            EmulatorCore.SCREEN_WIDTH, EmulatorCore.SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
    private EmulatorCore core;
    private boolean paused = true;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            core.runFrame();
            drawFrame();
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public RetroGameView(Context context) {
        super(context);
    }

    public RetroGameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RetroGameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the ROM at gamePath into a new core for corePath; on failure the previous game, if
     * any, keeps running.
     */
    public void startGame(String corePath, String gamePath) throws IOException {
        EmulatorCore newCore = new EmulatorCore(corePath);
        newCore.loadGame(new File(gamePath));
        core = newCore;
        drawFrame();
        updateFrameLoop();
    }

    /**
     * The core that runs the current game, or null before one is loaded.
     */
    @Nullable
    public EmulatorCore getCore() {
        return core;
    }

    /**
     * Directions set the d-pad (PSP directions the analog stick); a button counts as held from
     * ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    public void sendControlEvent(ControlEvent event) {
        if (core == null) return;
        if (event instanceof ControlEvent.PSPDirection) {
            ControlEvent.PSPDirection direction = (ControlEvent.PSPDirection) event;
            core.setAxis(EmulatorCore.STICK_ANALOG, direction.getXAxis(), direction.getYAxis());
        } else if (event instanceof ControlEvent.Direction) {
            ControlEvent.Direction direction = (ControlEvent.Direction) event;
            core.setAxis(EmulatorCore.STICK_DPAD, direction.getXAxis(), direction.getYAxis());
        } else if (event instanceof ControlEvent.Button) {
            ControlEvent.Button button = (ControlEvent.Button) event;
            int action = button.getAction();
            boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            core.setButton(button.getId(), !released);
        }
    }

    public void saveState(File stateFile) throws IOException {
        byte[] state = requireCore().serializeState();
        File dir = stateFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        Files.write(stateFile.toPath(), state);
    }

    public void loadState(File stateFile) throws IOException {
        EmulatorCore current = requireCore();
        current.unserializeState(Files.readAllBytes(stateFile.toPath()));
        drawFrame();
    }

    public void reset() {
        requireCore().reset();
        drawFrame();
    }

    public void pause() {
        paused = true;
        updateFrameLoop();
    }

    public void resume() {
        paused = false;
        updateFrameLoop();
    }

    /**
     * True while frames are being run: a game is loaded, the view is resumed and attached.
     */
    public boolean isRunning() {
        return core != null && !paused && isAttachedToWindow();
    }

    private EmulatorCore requireCore() {
        if (core == null) {
            throw new IllegalStateException("No game is running");
        }
        return core;
    }

    private void updateFrameLoop() {
        handler.removeCallbacks(frameTask);
        if (isRunning()) {
            handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
        }
    }

    private void drawFrame() {
        core.renderFrame(pixels);
        frame.setPixels(pixels, 0, EmulatorCore.SCREEN_WIDTH, 0, 0,
                EmulatorCore.SCREEN_WIDTH, EmulatorCore.SCREEN_HEIGHT);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateFrameLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(frameTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (core == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min((float) getWidth() / EmulatorCore.SCREEN_WIDTH,
                (float) getHeight() / EmulatorCore.SCREEN_HEIGHT);
        int width = Math.round(EmulatorCore.SCREEN_WIDTH * scale);
        int height = Math.round(EmulatorCore.SCREEN_HEIGHT * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        destination.set(left, top, left + width, top + height);
        canvas.drawBitmap(frame, null, destination, paint);
    }

    /**
     * Input for the core. Getters follow Kotlin property naming (getXAxis, getHaptic).
     */
    public abstract static class ControlEvent {
        private final int id;

        protected ControlEvent(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * A d-pad direction: xAxis and yAxis are -1, 0 or 1, negative y is up, 0/0 is released.
         */
        public static class Direction extends ControlEvent {
            private final int xAxis;
            private final int yAxis;
            private final boolean haptic;

            public Direction(int id, int xAxis, int yAxis, boolean haptic) {
                super(id);
                this.xAxis = xAxis;
                this.yAxis = yAxis;
                this.haptic = haptic;
            }

            public int getXAxis() {
                return xAxis;
            }

            public int getYAxis() {
                return yAxis;
            }

            public boolean getHaptic() {
                return haptic;
            }
        }

        /**
         * The PSP pad's analog stick, given like a d-pad direction.
         */
        public static class PSPDirection extends Direction {
            public PSPDirection(int id, int xAxis, int yAxis, boolean haptic) {
                super(id, xAxis, yAxis, haptic);
            }
        }

        /**
         * A button: id is its gamepad key code, action the MotionEvent action.
         */
        public static class Button extends ControlEvent {
            private final int action;
            private final boolean haptic;

            public Button(int id, int action, boolean haptic) {
                super(id);
                this.action = action;
                this.haptic = haptic;
            }

            public int getAction() {
                return action;
            }

            public boolean getHaptic() {
                return haptic;
            }
        }
    }
}
