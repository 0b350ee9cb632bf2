/*
 * Supplies the downloaded-games list and imports a user-picked ROM file into the app's downloads
 * folder. The add-file flow runs in order: check or request storage permission, open
 * MainActivity's file chooser, resolve the returned Uri to a path, validate the file name against
 * the supported game systems, copy the stream, then ask gamesDataManager to rescan local storage.
 * Failures and success are reported through the extended Callback, stored here and also passed to
 * the parent.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.GameSystem;
import ua.com.brivemex.md2genemulator.data.storage.Storage;
import ua.com.brivemex.md2genemulator.gui.activity.MainActivity;
import ua.com.brivemex.md2genemulator.utils.java.FileUtils;

public class FragmentDownloadedGamesViewModel extends GamesFragmentViewModel {
    /**
     * Set by addCallback; the parent keeps its own copy, so both must be updated together.
     */
    private Callback callback;

    public FragmentDownloadedGamesViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected List<GamesListItem> getFilteredGames(List<GamesListItem> gamesListItems) {
        // Prefers the repository's download list and only falls back to filtering by isDownloaded
        // when that list is empty.
        List<GamesListItem> downloadList = lastGameDataRepository.getDownloadList(gamesListItems, repository.getContext());
        return downloadList.isEmpty() ? getDownloadedGames(gamesListItems) : downloadList;
    }

    public void addCallback(Callback callback) {
        this.callback = callback;
        super.addCallback(callback);
    }

    public List<GamesListItem> getDownloadedGames(List<GamesListItem> gameListItems) {
        List<GamesListItem> filteredList = new ArrayList<>();
        for (GamesListItem gamesListItem : gameListItems) {
            if (gamesListItem.isDownloaded()) {
                filteredList.add(gamesListItem);
            }
        }
        return filteredList;
    }

    /**
     * Only a MainActivity is handled; any other FragmentActivity makes this method do nothing.
     */
    public void addFileClicked(@NonNull FragmentActivity activity) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (mainActivity.checkPermissions(permissions)) {
                runFileChooser(mainActivity);
            } else {
                // The chooser opens only if the user grants the permission; a denial ends the flow
                // silently.
                mainActivity.requestPermissions(permissions, granted -> {
                    if (granted) {
                        runFileChooser(mainActivity);
                    }
                });
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(mainActivity, permissions, 47);
            } else {
                ActivityCompat.requestPermissions(mainActivity, permissions, 47);
            }
        }
    }

    /**
     * The lambda runs later, when the chooser returns; a null Uri means no file was obtained and
     * is reported as a file-path error.
     */
    private void runFileChooser(MainActivity mainActivity) {
        if (mainActivity == null) return;

        mainActivity.startFileChooser(uri -> {
            if (uri != null) {
                handleUri(uri);
            } else {
                callback.onFileError(getApplication().getString(R.string.cannot_get_filepath));
            }
        });
    }

    private void handleUri(Uri uri) {
        // FileUtils turns the content Uri into a path only to read its last segment as the target
        // file name; the data itself is still read from the Uri in copy.
        final String path = FileUtils.getPath(getApplication(), uri);
        String lastPathSegment;
        // A NullPointerException while parsing or reading the segment is caught and reported as a
        // file-path error instead of crashing.
        try {
            lastPathSegment = Uri.parse(path).getLastPathSegment();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.onFileError(getApplication().getString(R.string.cannot_get_filepath));
            return;
        }
        // A path with no last segment has no name to check, so it is refused too.
        if (lastPathSegment == null || !GameSystem.Companion.isValidFileName(lastPathSegment)) {
            if (callback != null) {
                callback.onFileError(getApplication().getString(R.string.file_type_not_supported));
            }
            return;
        }
        File downloadsDir = Storage.Companion.getDefaultDownloadsDir(getApplication());
        // Creates the downloads directory if needed; the result is not checked, so a failure
        // surfaces later as a copy error.
        downloadsDir.mkdirs();
        // The copy keeps the original file name, so picking a file whose name is already in the
        // folder overwrites that file.
        File toFile = new File(downloadsDir.getAbsolutePath() + "/" + lastPathSegment);
        if (copy(uri, toFile)) {
            if (callback != null) {
                callback.onCopySuccessful();
            }
            // Rescan runs only after a successful copy so the new ROM shows up in the lists.
            gamesDataManager.checkLocalStorage(getApplication(),null);
        }
    }

    /**
     * Returns true only after both streams have closed without error; any exception, including
     * failing to open the destination, is reported through the callback and logged, and false is
     * returned.
     */
    private boolean copy(Uri srcUri, File toFile) {
        try (InputStream in = getApplication().getContentResolver().openInputStream(srcUri)) {
            if (in == null) return false;
            try (OutputStream out = new FileOutputStream(toFile)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // len bytes actually read, at most 1024.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            if (callback != null) {
                // Message layout: the cannot_copy_file text, a space, the source Uri path, a
                // newline, then the exception's message.
                String errorMsg = getApplication().getString(R.string.cannot_copy_file) + " ";
                errorMsg += srcUri.getPath() + "\n";
                errorMsg += e.getLocalizedMessage();
                callback.onFileError(errorMsg);
            }
            Log.d("Copy", e.getLocalizedMessage());
        }
        return false;
    }


    /**
     * Adds file-import results to the parent callback; onFileError always gets a ready-to-show
     * message.
     */
    public interface Callback extends GamesFragmentViewModel.Callback {
        void onFileError(@NonNull String msg);

        void onCopySuccessful();
    }
}
