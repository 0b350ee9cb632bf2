/*
 * Lets the settings screen and the code that carries out its choices meet through one shared
 * ViewModel. The acting side installs its listeners through the two setters, and the screen
 * fetches them through the getters and calls them when gamepad options change or a save, load,
 * reset, tune-controls or exit action is picked. Each getter returns whatever was set last, so
 * calls reach only the most recent listener.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import androidx.lifecycle.ViewModel;

/**
 * Links the in-game settings screen to whoever acts on it: gamepad option changes and game option
 * clicks go to the listeners set here (no-ops until then).
 */
public class SettingsViewModel extends ViewModel {

    public interface GamePadOptionsChangeListener {
        void onGamePadOptionsChanged();
    }

    public interface GameOptionsClickListener {
        void onSaveGameClicked();

        void onLoadGameClicked();

        void onResetGameClicked();

        void onTuneControlsClicked();

        void onExitGameClicked();
    }

    private GamePadOptionsChangeListener gamePadOptionsChangeListener = () -> {
    };
    private GameOptionsClickListener gameOptionsClickListener = new GameOptionsClickListener() {
        @Override
        public void onSaveGameClicked() {
        }

        @Override
        public void onLoadGameClicked() {
        }

        @Override
        public void onResetGameClicked() {
        }

        @Override
        public void onTuneControlsClicked() {
        }

        @Override
        public void onExitGameClicked() {
        }
    };

    public void setGamePadOptionsChangeListener(GamePadOptionsChangeListener listener) {
        // Replaces the previous listener outright, since only one is held; null is stored as
        // given, and the getter would then return null.
        gamePadOptionsChangeListener = listener;
    }

    public void setGameOptionsClickListener(GameOptionsClickListener listener) {
        gameOptionsClickListener = listener;
    }

    public GamePadOptionsChangeListener getGamePadOptionsChangeListener() {
        return gamePadOptionsChangeListener;
    }

    public GameOptionsClickListener getGameOptionsClickListener() {
        return gameOptionsClickListener;
    }
}
