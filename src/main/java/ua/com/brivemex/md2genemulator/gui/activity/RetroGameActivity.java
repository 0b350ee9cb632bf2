/*
 * Hosts a running game and its overlay screens, coordinating three activity-scoped view models.
 * Events from RetroGameActivityViewModel, such as pause-menu choices and dialog or ad dismissal,
 * arrive through eventListener only between onStart and onStop. Game-side events from
 * FragmentGameViewModel (a save found, a save requested, a new game loaded) arrive through a
 * listener set once in onCreate. Overlays are navigation destinations, and showGame returns the
 * overlay host to its fragmentEmpty destination. Dialogs call onDialogShowed and report closing
 * through the view model's dismiss listener; both exit choices end in leaveGame.
 */
package ua.com.brivemex.md2genemulator.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.common.OnCompleteListener;
import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.model.FragmentMainViewModel;
import ua.com.brivemex.md2genemulator.gui.model.RetroGameActivityViewModel;
import ua.com.brivemex.md2genemulator.gui.model.SettingsViewModel;
import ua.com.brivemex.md2genemulator.utils.EventLogger;

public class RetroGameActivity extends AppCompatActivity {

    /**
     * Intent extra key under which loadGameFile passes the CRC of the game file to open.
     */
    public static final String EXTRA_FILE_CRC = "extra_file_crc";

    private final RetroGameActivityViewModel.EventListener eventListener =
            new RetroGameActivityViewModel.EventListener() {
                @Override
                public void onEvent(RetroGameActivityViewModel.Event event) {
                    // OPEN_SETTINGS navigates to settings before trying an ad and logging
                    // PAUSE_GAME; SETTINGS_DISMISSED and ADS_DISMISSED both return to
                    // fragmentEmpty through showGame.
                    switch (event) {
                        case RESET: onReset();
                                    break;
                        case LOAD_SAVED_GAME: onLoadSavedGame();
                                    break;
                            case SAVE_GAME: onSaveGame();
                                    break;
                            case OPEN_SETTINGS: openSettings();
                                    maybeShowAds();
                                    EventLogger.sendEvent(EventLogger.PAUSE_GAME);
                                    break;
                            case APPLY_CONTROL_SETTINGS: onControlSettings();
                                    break;
                            case EXIT: onExit();
                                    break;
                            case SETTINGS_DISMISSED: onSettingsDismissed();
                                    break;
                        case ADS_DISMISSED: onAdsDismissed();
                                    break;
                    }
                }
    };
    private RetroGameActivityViewModel viewModel;
    private NavController navController;
    private FragmentGameViewModel gameViewModel;
    private FragmentMainViewModel mainViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retro_game);

        initViewModels();

        initNavigation();
    }

    private void initNavigation() {
        NavHostFragment navHostFragment = (NavHostFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.game_activity_overlay_host);

        if (navHostFragment != null) {
            navController = navHostFragment.getNavController();
        }

    }

    private void initViewModels() {
        // Scoped to this activity, so any other lookup scoped to the same activity returns these
        // same view model instances.
        ViewModelProvider modelProvider = new ViewModelProvider(this);
        mainViewModel = modelProvider.get(FragmentMainViewModel.class);
        // FragmentMainViewModel is added as a lifecycle observer, so it follows this screen's
        // lifecycle changes.
        getLifecycle().addObserver(mainViewModel);
        this.viewModel = modelProvider.get(RetroGameActivityViewModel.class);
        gameViewModel = modelProvider.get(FragmentGameViewModel.class);
        // Registered once here and never removed, unlike eventListener, so game events are handled
        // whenever the game view model emits them.
        gameViewModel.addFromParentViewListener(new FragmentGameViewModel.EventListener() {
            @Override
            public void onEvent(FragmentGameViewModel.Event event) {
                if (event == FragmentGameViewModel.Event.GAME_HAS_SAVE) {
                    onSavedGameFound();
                } else
                if (event == FragmentGameViewModel.Event.SAVE_GAME) {
                    onSaveGame();
                } else
                if (event == FragmentGameViewModel.Event.LOAD_NEW_GAME) {
                    onStartGame();
                }
            }
        });
        SettingsViewModel settingsViewModel = modelProvider.get(SettingsViewModel.class);
        // Game pad option changes and game option clicks made in settings are routed to the
        // activity view model.
        settingsViewModel.setGamePadOptionsChangeListener(viewModel);
        settingsViewModel.setGameOptionsClickListener(viewModel);
    }

    private void onStartGame() {
        // Posts to the calling thread's looper, sending the AFTER_START_GAME ad action 5 seconds
        // after a new game loads.
        new Handler(Looper.myLooper()).postDelayed(
                () -> BusinessController.sendAdAction(BusinessController.AdPlace.AFTER_START_GAME, getApplication()),
                5_000);
    }

    private void onAdsDismissed() {
        showGame();
    }

    private void openSettings() {
        navController.navigate(R.id.fragmentSettingsHolder);
    }

    private void maybeShowAds() {
        // Subscribers never get the pause ad.
        if (viewModel.isSubscribed()) return;

        mainViewModel.maybeShowAds(BusinessController.AdPlace.ACTION_GAME_PAUSE, this);
    }

    private void showPaywall() {
        viewModel.onDialogShowed();
        navController.navigate(R.id.fragmentPaywallHolder);
    }

    private void onSettingsDismissed() {
            showGame();
    }

    private void showGame() {
        // Does nothing when there is no destination or fragmentEmpty is already current; otherwise
        // it pops the current overlay and then navigates to fragmentEmpty.
        if (navController.getCurrentDestination() != null &&
                navController.getCurrentDestination().getId() != R.id.fragmentEmpty) {
            navController.popBackStack();
            navController.navigate(R.id.fragmentEmpty);
        }
    }

    private void onExit() {
        // Marks a dialog as shown, and the dismiss listener below reports its closing; each dialog
        // in this class uses the same pairing.
        viewModel.onDialogShowed();
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_exit)
                .setTitle(R.string.exit_game_question)
                .setPositiveButton(R.string.dialog_save, (d, w) -> saveGameAndFinish())
                .setNegativeButton(R.string.dialog_no_save, (d, w) -> leaveGame())
                .setOnDismissListener(viewModel.getDialogDismissListener())
                .show();
    }

    /**
     * Leaves whether or not the save succeeds; a failed save still shows its error toast first.
     */
    private void saveGameAndFinish() {
        saveGame(new OnCompleteListener() {
            @Override
            public void onComplete() {
                leaveGame();
            }

            @Override
            public void onError(Throwable e) {
                leaveGame();
            }
        });
    }

    /**
     * Leaving a game is an ad place: the screen finishes once its ad is over (FragmentMainViewModel).
     */
    private void leaveGame() {
        BusinessController.sendAdAction(BusinessController.AdPlace.AFTER_PLAY_GAME, getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens only while started, so view model events raised while the screen is stopped are
        // not handled here.
        viewModel.addEventListener(eventListener);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, mirroring the registration after super.onStart.
        viewModel.removeEventListener();
        super.onStop();
    }

    private void onReset() {
        viewModel.onDialogShowed();
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset_game_question)
                .setPositiveButton(android.R.string.ok, (dlg, w) -> {
                    gameViewModel.resetGame();
                })
                .setNegativeButton(android.R.string.cancel, (dlg, w) -> {
                    dlg.dismiss();
                })
                .setOnDismissListener(viewModel.getDialogDismissListener())
                .show();
    }

    private void onSavedGameFound() {
        viewModel.onDialogShowed();
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_game_question)
                .setPositiveButton(android.R.string.ok, (dlg, w) -> {
                    loadSavedGame();
                })
                .setNegativeButton(android.R.string.cancel, (dlg, w) -> {
                    dlg.dismiss();
                })
                .setOnDismissListener(viewModel.getDialogDismissListener())
                .show();
    }

    private void onControlSettings() {
        gameViewModel.onControlSettings();
    }

    private void onLoadSavedGame() {
        loadSavedGame();
    }

    private void loadSavedGame() {
        gameViewModel.loadSavedGame();
    }

    private void onSaveGame() {
        saveGame();
    }

    private void saveGame() {
        saveGame(null);
    }

    /**
     * Shows a toast on success or failure, then passes the result on to the caller's listener.
     */
    private void saveGame(final OnCompleteListener completeListener) {
        // The caller's listener, defaulting to OnCompleteListener.EMPTY so the callbacks below need
        // no null check.
        final OnCompleteListener listener = completeListener == null ? OnCompleteListener.EMPTY : completeListener;
        gameViewModel.saveState(new OnCompleteListener() {

            @Override
            public void onComplete() {
                Toast.makeText(RetroGameActivity.this, R.string.game_saved, Toast.LENGTH_SHORT).show();
                listener.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                // The error text is the error string resource with the exception's localized
                // message appended directly.
                Toast.makeText(RetroGameActivity.this,
                        getString(R.string.error) + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                listener.onError(e);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The controller is looked up again from the overlay host instead of being read from the
        // field.
        NavController navController = Navigation.findNavController(this, R.id.game_activity_overlay_host);
        NavDestination destination = navController.getCurrentDestination();
        // On fragmentEmpty, back asks whether to exit the game; on any other overlay the default
        // back handling applies.
        if (destination != null && destination.getId() == R.id.fragmentEmpty) {
            onExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts this activity for the game file identified by fileCrc, carried under EXTRA_FILE_CRC.
     */
    public static void loadGameFile(Activity activity, String fileCrc) {
        activity.startActivity(new Intent(activity, RetroGameActivity.class)
                .putExtra(EXTRA_FILE_CRC, fileCrc));
    }
}
