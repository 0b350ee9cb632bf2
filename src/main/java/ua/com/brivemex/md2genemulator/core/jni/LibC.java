/*
 * Binds the C runtime through JNA, msvcrt on Windows and libc elsewhere, and exposes vsnprintf to
 * format a native argument list into a byte buffer.
 */
package ua.com.brivemex.md2genemulator.core.jni;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public interface LibC extends Library {

    LibC INSTANCE = Native.loadLibrary(Platform.isWindows() ? "msvcrt" : "c", LibC.class);

    int vsnprintf(ByteBuffer buffer, int bufferSize, String format, Pointer args);

}
