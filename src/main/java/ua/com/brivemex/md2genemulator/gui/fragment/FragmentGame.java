/*
 * Runs one game in RetroGameView and keeps its run state in step with whatever covers the screen.
 * Everything arrives as FragmentGameViewModel events through eventListener, including the pad's
 * save and load clicks, which go to the view model first. The pause rule rests on two flags,
 * pausedByOverlay and tunerShown: each event or lifecycle step changes one flag and then calls
 * updateRunState, which pauses or resumes the view. The listener is registered before loadGame is
 * called, so any event the load raises reaches this fragment. The listener is removed again in
 * onDestroyView.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.common.OnCompleteListener;
import ua.com.brivemex.md2genemulator.gui.activity.RetroGameActivity;
import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.model.RetroGameActivityViewModel;
import ua.com.brivemex.md2genemulator.gui.view.GamePadTunerView;
import ua.com.brivemex.md2genemulator.gui.view.GamePadView;
import ua.com.brivemex.md2genemulator.multi_core.RetroGameView;

/**
 * The game screen: loads the game named by the activity's EXTRA_FILE_CRC into RetroGameView,
 * carries out FragmentGameViewModel's events (save, load, reset, pause, pad options, tuner) and
 * feeds the on-screen pad into the game.
 */
public class FragmentGame extends Fragment {

    /**
     * State files go in a "states" folder of the app's private files directory, named after the
     * ROM file plus ".state", for example filesDir/states/sonic.bin.state.
     */
    private static final String STATES_DIR = "states";
    private static final String STATE_EXTENSION = ".state";

    private FragmentGameViewModel viewModel;
    private RetroGameActivityViewModel activityViewModel;
    private RetroGameView retroGameView;
    private GamePadView gamePadView;
    private GamePadTunerView tunerView;
    /**
     * Starts true, so the game stays paused after startGame until a RESUME_GAME event clears this
     * flag; onPause sets it again.
     */
    private boolean pausedByOverlay = true;
    /**
     * Kept apart from pausedByOverlay, so closing the tuner does not resume a game that an overlay
     * still covers.
     */
    private boolean tunerShown;

    /**
     * The view model calls this for both screen events and pad control events; it holds this
     * fragment, which is why onDestroyView removes it.
     */
    private final FragmentGameViewModel.EventListener eventListener = new FragmentGameViewModel.EventListener() {
        @Override
        public void onEvent(FragmentGameViewModel.Event event) {
            switch (event) {
                case LOAD_NEW_GAME: startGame();
                    break;
                case SAVE_GAME: saveGame();
                    break;
                case LOAD_SAVED_GAME: loadSavedGame();
                    break;
                case RESET: resetGame();
                    break;
                case PAUSE_GAME: pausedByOverlay = true;
                    updateRunState();
                    break;
                case RESUME_GAME: pausedByOverlay = false;
                    updateRunState();
                    break;
                // Settings changes only refresh which pad controls are available; the running game
                // is left as is.
                case APPLY_CONTROL_SETTINGS: gamePadView.refreshControlsAvailability();
                    break;
                case ERROR: showMessage(viewModel.getErrorMessage());
                    break;
                case OPEN_CONTROL_TUNER: showControlTuner();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onControlEvent(RetroGameView.ControlEvent controlEvent) {
            // The vibration check sees each control event before the game receives it.
            viewModel.checkEventForVibration(controlEvent);
            retroGameView.sendControlEvent(controlEvent);
        }
    };

    public FragmentGame() {
        super(R.layout.fragment_game);
    }

    /**
     * Where the saved state of the ROM at gamePath is kept.
     */
    public static File getStateFile(Context context, String gamePath) {
        // Only the ROM's file name counts, so ROMs with the same name in different folders map to
        // the same state file.
        return new File(new File(context.getFilesDir(), STATES_DIR),
                new File(gamePath).getName() + STATE_EXTENSION);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        retroGameView = view.findViewById(R.id.retro_game_view);
        gamePadView = view.findViewById(R.id.game_pad_view);
        tunerView = view.findViewById(R.id.game_pad_tuner_view);

        // Scoping to the activity gives this fragment the same view model instances as the
        // activity and its other fragments.
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        viewModel = provider.get(FragmentGameViewModel.class);
        activityViewModel = provider.get(RetroGameActivityViewModel.class);
        viewModel.addEventListener(eventListener);

        view.findViewById(R.id.btn_game_menu).setOnClickListener(v -> activityViewModel.openSettings());
        // Only the pad's save and load buttons are handled here; clicks on any other pad view are
        // ignored.
        gamePadView.setOnViewClickListener(v -> {
            if (v.getId() == R.id.btn_save2) {
                viewModel.onSaveGameClicked();
            } else if (v.getId() == R.id.btn_load) {
                viewModel.onLoadGameClicked();
            }
        });
        tunerView.setOnDoneClickListener(new GamePadTunerView.OnDoneClickListener() {
            @Override
            public void onDone() {
                hideControlTuner();
            }
        });

        // The game is named by the CRC extra of the intent that launched the activity.
        viewModel.loadGame(requireActivity().getIntent().getStringExtra(RetroGameActivity.EXTRA_FILE_CRC));
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResumeFragment();
    }

    @Override
    public void onPause() {
        // pausedByOverlay is set here and not cleared in onResume, so after coming back the game
        // waits for a RESUME_GAME event.
        viewModel.onPauseFragment();
        pausedByOverlay = true;
        updateRunState();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        viewModel.removeEventListener();
        // Pauses the game so it does not keep running once the views are gone.
        retroGameView.pause();
        super.onDestroyView();
    }

    private void startGame() {
        try {
            // If starting fails, the method returns before the pad or tuner learns the system, so
            // nothing is wired to a game that is not running.
            retroGameView.startGame(viewModel.getCorePath(), viewModel.getGamePath());
        } catch (Exception e) {
            showError(e);
            return;
        }
        String system = viewModel.getCurrentSystem();
        gamePadView.setSystem(system);
        tunerView.setSystem(system);
        gamePadView.setGamePadListener(viewModel.getGamePadListener());
        // Applies the current flags right after start, which leaves the game paused while
        // pausedByOverlay is still true.
        updateRunState();
        // The view model hears of an existing save only when the state file is present.
        if (getStateFile().isFile()) {
            viewModel.gameHasSave();
        }
    }

    /**
     * Reports the outcome to the listener that came with the save request.
     */
    private void saveGame() {
        // A missing listener becomes OnCompleteListener.EMPTY, so both outcomes below can be
        // reported without null checks.
        OnCompleteListener listener = viewModel.getWorkCompleteListener();
        if (listener == null) listener = OnCompleteListener.EMPTY;
        // The ad action for this place is sent before the state is written.
        BusinessController.sendAdAction(BusinessController.AdPlace.BEFORE_SAVE, requireContext());
        try {
            retroGameView.saveState(getStateFile());
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        // Reached only when saveState returned without throwing.
        listener.onComplete();
    }

    private void loadSavedGame() {
        File stateFile = getStateFile();
        // When there is no save, only a message is shown and no ad action is sent.
        if (!stateFile.isFile()) {
            showMessage(getString(R.string.no_saved_game));
            return;
        }
        BusinessController.sendAdAction(BusinessController.AdPlace.BEFORE_LOAD, requireContext());
        try {
            retroGameView.loadState(stateFile);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void resetGame() {
        try {
            retroGameView.reset();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * The game runs only while nothing covers it: no overlay, no tuner, fragment resumed.
     */
    private void updateRunState() {
        // The game runs only when both flags are false; either flag alone keeps it paused.
        if (pausedByOverlay || tunerShown) {
            retroGameView.pause();
        } else {
            retroGameView.resume();
        }
    }

    private void showControlTuner() {
        tunerShown = true;
        // The pad is hidden while the tuner edits the layout, and the game pauses behind it.
        gamePadView.setVisibility(View.INVISIBLE);
        tunerView.setVisibility(View.VISIBLE);
        updateRunState();
    }

    /**
     * The pad is rebuilt so that it takes the positions and scales saved in the tuner.
     */
    private void hideControlTuner() {
        tunerShown = false;
        tunerView.setVisibility(View.INVISIBLE);
        // A known system rebuilds the pad with resetViews; without one, the saved view states are
        // restored.
        if (viewModel.getCurrentSystem() != null) {
            gamePadView.resetViews();
        } else {
            gamePadView.restoreSavedViewStates();
        }
        gamePadView.refreshControlsAvailability();
        updateRunState();
    }

    /**
     * Uses the game path the view model holds now, so the result follows whichever game is loaded.
     */
    private File getStateFile() {
        return getStateFile(requireContext(), viewModel.getGamePath());
    }

    private void showError(Exception e) {
        showMessage(getString(R.string.error) + e.getLocalizedMessage());
    }

    private void showMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }
}
