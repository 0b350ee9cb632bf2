// Stand-in for a native libretro emulator core (none is served for these systems). It is a
// plain Java core that RetroGameView drives the way a frontend drives a libretro core: load the
// ROM, feed input, run frames, render, serialize and restore state, reset. It emulates no real
// console: its "machine" is a small RAM array that every frame mixes with the ROM bytes and the
// pressed buttons, plus a sprite that the directions move.
package ua.com.brivemex.stub.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * A deterministic stand-in emulator core: the same ROM and the same input give the same frames
 * and the same states.
 */
public class EmulatorCore {

    public static final int SCREEN_WIDTH = 160;
    public static final int SCREEN_HEIGHT = 112;
    public static final int STICK_DPAD = 0;
    public static final int STICK_ANALOG = 1;

    private static final int TILE_COLUMNS = 8;
    private static final int TILE_ROWS = 8;
    private static final int RAM_SIZE = TILE_COLUMNS * TILE_ROWS;
    private static final int SPRITE_SIZE = 8;
    private static final int SPRITE_SPEED = 2;
    private static final int STATE_MAGIC = 0x53544154;

    private final byte[] ram = new byte[RAM_SIZE];
    private final int[] axisX = new int[2];
    private final int[] axisY = new int[2];
    private final Set<Integer> pressedButtons = new TreeSet<>();
    private byte[] rom;
    private long romChecksum;
    private long frameCount;
    private int spriteX;
    private int spriteY;

    /**
     * coreName is the core file the game's system asks for; this one stand-in serves them all.
     */
    public EmulatorCore(String coreName) {
        if (coreName == null || coreName.isEmpty()) {
            throw new IllegalArgumentException("No emulator core given");
        }
    }

    /**
     * Reads the whole ROM file and resets the machine.
     */
    public void loadGame(File romFile) throws IOException {
        if (romFile == null || !romFile.isFile()) {
            throw new FileNotFoundException("ROM file not found: " + romFile);
        }
        byte[] bytes = Files.readAllBytes(romFile.toPath());
        if (bytes.length == 0) {
            throw new IOException("ROM file is empty: " + romFile);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        rom = bytes;
        romChecksum = crc.getValue();
        reset();
    }

    /**
     * Puts the machine back to its power-on state; held input stays held.
     */
    public void reset() {
        requireGame();
        frameCount = 0;
        for (int i = 0; i < RAM_SIZE; i++) {
            ram[i] = rom[i % rom.length];
        }
        spriteX = (SCREEN_WIDTH - SPRITE_SIZE) / 2;
        spriteY = (SCREEN_HEIGHT - SPRITE_SIZE) / 2;
    }

    /**
     * x and y are -1, 0 or 1 (other values are clamped); negative y is up.
     */
    public void setAxis(int stick, int x, int y) {
        axisX[stick] = clamp(x, -1, 1);
        axisY[stick] = clamp(y, -1, 1);
    }

    public void setButton(int keyCode, boolean pressed) {
        if (pressed) {
            pressedButtons.add(keyCode);
        } else {
            pressedButtons.remove(keyCode);
        }
    }

    public boolean isButtonPressed(int keyCode) {
        return pressedButtons.contains(keyCode);
    }

    public void runFrame() {
        requireGame();
        frameCount++;
        int dx = clamp(axisX[STICK_DPAD] + axisX[STICK_ANALOG], -1, 1);
        int dy = clamp(axisY[STICK_DPAD] + axisY[STICK_ANALOG], -1, 1);
        spriteX = clamp(spriteX + dx * SPRITE_SPEED, 0, SCREEN_WIDTH - SPRITE_SIZE);
        spriteY = clamp(spriteY + dy * SPRITE_SPEED, 0, SCREEN_HEIGHT - SPRITE_SIZE);

        int input = 0;
        for (int keyCode : pressedButtons) {
            input = input * 31 + keyCode;
        }
        for (int i = 0; i < RAM_SIZE; i++) {
            int romByte = rom[(int) ((frameCount + i) % rom.length)] & 0xFF;
            ram[i] = (byte) (ram[i] * 31 + romByte + input + i);
        }
    }

    /**
     * Writes SCREEN_WIDTH x SCREEN_HEIGHT ARGB pixels, row by row: one tile per RAM byte and the
     * sprite on top (yellow while a button is held, white otherwise).
     */
    public void renderFrame(int[] pixels) {
        requireGame();
        if (pixels.length < SCREEN_WIDTH * SCREEN_HEIGHT) {
            throw new IllegalArgumentException("Frame buffer too small");
        }
        int tileWidth = SCREEN_WIDTH / TILE_COLUMNS;
        int tileHeight = SCREEN_HEIGHT / TILE_ROWS;
        int spriteColor = pressedButtons.isEmpty() ? 0xFFFFFFFF : 0xFFFFD600;
        for (int y = 0; y < SCREEN_HEIGHT; y++) {
            for (int x = 0; x < SCREEN_WIDTH; x++) {
                int color;
                if (x >= spriteX && x < spriteX + SPRITE_SIZE && y >= spriteY && y < spriteY + SPRITE_SIZE) {
                    color = spriteColor;
                } else {
                    int value = ram[(y / tileHeight) * TILE_COLUMNS + x / tileWidth] & 0xFF;
                    color = 0xFF000000 | ((value / 4) << 16) | ((value / 3) << 8) | (value / 2);
                }
                pixels[y * SCREEN_WIDTH + x] = color;
            }
        }
    }

    public byte[] serializeState() {
        requireGame();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(STATE_MAGIC);
            out.writeLong(romChecksum);
            out.writeLong(frameCount);
            out.writeInt(spriteX);
            out.writeInt(spriteY);
            out.write(ram);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Restores a state made by serializeState for the same ROM; anything else fails and leaves
     * the machine as it was.
     */
    public void unserializeState(byte[] state) throws IOException {
        requireGame();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
            if (in.readInt() != STATE_MAGIC) {
                throw new IOException("Not a saved state");
            }
            if (in.readLong() != romChecksum) {
                throw new IOException("The saved state belongs to another game");
            }
            long savedFrameCount = in.readLong();
            int savedSpriteX = in.readInt();
            int savedSpriteY = in.readInt();
            byte[] savedRam = new byte[RAM_SIZE];
            in.readFully(savedRam);
            frameCount = savedFrameCount;
            spriteX = savedSpriteX;
            spriteY = savedSpriteY;
            System.arraycopy(savedRam, 0, ram, 0, RAM_SIZE);
        }
    }

    public long getFrameCount() {
        return frameCount;
    }

    public int getSpriteY() {
        return spriteY;
    }

    private void requireGame() {
        if (rom == null) {
            throw new IllegalStateException("No game loaded");
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
