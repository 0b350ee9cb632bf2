/*
 * Drives MainActivity headlessly so its first screen can be checked from the console and as an
 * image. The order is fixed: the activity is set up, the download service started, the looper kept
 * idling for about three seconds of wall-clock time, then the decor view is walked for visible
 * text and drawn into a PNG under target/screenshots.
 */
package ua.com.brivemex.md2genemulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ua.com.brivemex.md2genemulator.gui.activity.MainActivity;

/**
 * The start command (not a test): launches MainActivity with Robolectric as the host, lets the
 * first screens settle (with FileDownloader's service started, as Android would), prints the texts on the screen and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.startDownloadService();
        long settleUntil = System.currentTimeMillis() + 3000;
        // The condition turns true after 3 seconds, well before the 10_000 passed as the limit.
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > settleUntil, 10_000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png").getAbsoluteFile();
        // The mkdirs result is ignored; if the folder cannot be made, opening the stream throws
        // instead.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden text is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text views with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
