/*
 * Links the game activity to the screens laid over it. The activity receives calls from settings
 * and the menu button as Event values through a single listener slot. The slot holds a no-op when
 * empty, so calls made before addEventListener or after removeEventListener are dropped. The
 * dialog and tuner notices go out as broadcasts restricted to this package. A receiver registered
 * on the Application context in the constructor turns the settings and ads dismissal broadcasts
 * back into events. That receiver lives until onCleared, so it outlasts activity recreation.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;

/**
 * The game screen's view model: turns settings clicks, the menu button and overlay broadcasts
 * into events for RetroGameActivity, and announces its dialogs app-wide so the game pauses
 * under them.
 */
public class RetroGameActivityViewModel extends AndroidViewModel
        implements SettingsViewModel.GamePadOptionsChangeListener, SettingsViewModel.GameOptionsClickListener {

    /**
     * All actions share this prefix so they are unique to the app.
     */
    private static final String ACTION_PREFIX = "ua.com.brivemex.md2genemulator.action.";
    public static final String ACTION_ADS_DIALOG_CREATED = ACTION_PREFIX + "ADS_DIALOG_CREATED";
    public static final String ACTION_ADS_DISMISSED = ACTION_PREFIX + "ADS_DISMISSED";
    public static final String ACTION_SETTINGS_DIALOG_CREATED = ACTION_PREFIX + "SETTINGS_DIALOG_CREATED";
    public static final String ACTION_SETTINGS_DISMISSED = ACTION_PREFIX + "SETTINGS_DISMISSED";
    public static final String ACTION_DIALOG_CREATED = ACTION_PREFIX + "DIALOG_CREATED";
    public static final String ACTION_DIALOG_DISMISSED = ACTION_PREFIX + "DIALOG_DISMISSED";
    /**
     * Unlike the other options, the tuner request goes out as a broadcast rather than an Event.
     */
    public static final String ACTION_SHOW_CONTROLS_TUNER = ACTION_PREFIX + "SHOW_CONTROLS_TUNER";

    public interface EventListener {
        void onEvent(Event event);
    }

    public enum Event {
        RESET, LOAD_SAVED_GAME, SAVE_GAME, OPEN_SETTINGS, APPLY_CONTROL_SETTINGS, EXIT,
        SETTINGS_DISMISSED, ADS_DISMISSED
    }

    /**
     * A no-op default, so eventListener never has to be null-checked.
     */
    private EventListener eventListener = event -> {
    };

    private final BroadcastReceiver overlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two dismissal actions in the filter below arrive here; any other action is
            // ignored.
            if (ACTION_SETTINGS_DISMISSED.equals(intent.getAction())) {
                eventListener.onEvent(Event.SETTINGS_DISMISSED);
            } else if (ACTION_ADS_DISMISSED.equals(intent.getAction())) {
                eventListener.onEvent(Event.ADS_DISMISSED);
            }
        }
    };

    public RetroGameActivityViewModel(@NonNull Application application) {
        super(application);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SETTINGS_DISMISSED);
        filter.addAction(ACTION_ADS_DISMISSED);
        // Registered on the Application so it survives activity recreation; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(application, overlayReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Replaces any earlier listener; only one is kept at a time.
     */
    public void addEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void removeEventListener() {
        eventListener = event -> {
        };
    }

    public boolean isSubscribed() {
        return BusinessImpl.getInstance().isSubscribed();
    }

    /**
     * Called by the game screen's menu button.
     */
    public void openSettings() {
        eventListener.onEvent(Event.OPEN_SETTINGS);
    }

    public void onDialogShowed() {
        sendAppBroadcast(ACTION_DIALOG_CREATED);
    }

    /**
     * Each call returns a new listener that broadcasts the dismissal when its dialog closes.
     */
    public DialogInterface.OnDismissListener getDialogDismissListener() {
        return dialog -> sendAppBroadcast(ACTION_DIALOG_DISMISSED);
    }

    @Override
    public void onGamePadOptionsChanged() {
        eventListener.onEvent(Event.APPLY_CONTROL_SETTINGS);
    }

    @Override
    public void onSaveGameClicked() {
        eventListener.onEvent(Event.SAVE_GAME);
    }

    @Override
    public void onLoadGameClicked() {
        eventListener.onEvent(Event.LOAD_SAVED_GAME);
    }

    @Override
    public void onResetGameClicked() {
        eventListener.onEvent(Event.RESET);
    }

    @Override
    public void onTuneControlsClicked() {
        // Broadcast app-wide, so whichever receiver handles ACTION_SHOW_CONTROLS_TUNER opens the
        // tuner.
        sendAppBroadcast(ACTION_SHOW_CONTROLS_TUNER);
    }

    @Override
    public void onExitGameClicked() {
        eventListener.onEvent(Event.EXIT);
    }

    private void sendAppBroadcast(String action) {
        getApplication().sendBroadcast(new Intent(action).setPackage(getApplication().getPackageName()));
    }

    @Override
    protected void onCleared() {
        // The listener is dropped first, so a broadcast delivered during teardown does not reach
        // the activity.
        removeEventListener();
        getApplication().unregisterReceiver(overlayReceiver);
    }
}
