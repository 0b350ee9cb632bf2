package ua.com.brivemex.md2genemulator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.stub.server.ResServer;

/**
 * The host's part for tests and the start command: the resource server stand-in on localhost,
 * FileDownloader's own service, and running the main looper until something holds.
 */
public final class AppTestSupport {
    private static ResServer server;

    private AppTestSupport() {
    }

    public static synchronized String serverUrl() {
        if (server == null) {
            try {
                server = new ResServer(ResServer.DEFAULT_ROOT, 0);
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server.baseUrl();
    }

    public static void pointAtServer() {
        BuildHelper.DEFAULT_RES_INFO_URL = serverUrl() + "res_info.json";
    }

    /**
     * Creates and starts FileDownloader's in-process service, as Android would on its request.
     */
    public static void startDownloadService() {
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
    }

    /**
     * The shown view with this id under root (pagers keep several pages with the same ids), or null.
     */
    public static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findShown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper (and lets background threads work) until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        idleUntil(condition, timeoutMs, Duration.ZERO);
    }

    /**
     * As above, with the looper's clock moving on by clockStep each round, so that delayed messages come.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs, Duration clockStep) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
