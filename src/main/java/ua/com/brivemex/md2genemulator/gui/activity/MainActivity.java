/*
 * Hosts the main layout and runs permission requests and file picking for callers. Both launchers
 * are registered as field initializers, so they exist before the activity starts, as the Activity
 * Result API requires. Each request stores its listener in a field and then launches. The result
 * goes to the listener stored last, so a second request made before the first returns takes over
 * the first one's result.
 */
package ua.com.brivemex.md2genemulator.gui.activity;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.ads.impl.GoogleAdMobController;
import ua.com.brivemex.md2genemulator.business.reminder.Reminder;

/**
 * The launcher activity: hosts the main navigation (main_host) and asks for permissions and files
 * on behalf of its fragments' view models.
 */
public class MainActivity extends AppCompatActivity {
    private PermissionsListener permissionsListener;
    private FileListener fileListener;

    private final ActivityResultLauncher<String[]> permissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                // An empty result map, as when the request is cancelled, counts as denied;
                // otherwise every entry must be true, so {A: true, B: false} gives false.
                boolean granted = !results.isEmpty();
                for (Map.Entry<String, Boolean> result : results.entrySet()) {
                    granted &= result.getValue();
                }
                // After the activity is recreated the listener field starts as null even though a
                // result may still arrive, which is why it is checked here.
                if (permissionsListener != null) permissionsListener.onResult(granted);
            });

    private final ActivityResultLauncher<String> fileLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // The uri is null when the user backs out of the chooser and is passed on as it
                // is.
                if (fileListener != null) fileListener.onFileChosen(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The consent check runs only on a fresh start, not when the activity is recreated, for
        // example after a rotation.
        if (savedInstanceState == null) GoogleAdMobController.getInstance().checkGDPR(this);
        Reminder.checkPoint(this);
    }

    /**
     * Stops at the first permission not granted; an empty array gives true.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(String[] permissions, PermissionsListener listener) {
        permissionsListener = listener;
        permissionsLauncher.launch(permissions);
    }

    public void startFileChooser(FileListener listener) {
        fileListener = listener;
        fileLauncher.launch("*/*");
    }

    public interface PermissionsListener {
        void onResult(boolean granted);
    }

    public interface FileListener {
        void onFileChosen(Uri uri);
    }
}
