/*
 * Settings screen shown over the running game. Button actions go to SettingsViewModel's game
 * options listener. The choices are written to default SharedPreferences under the public keys,
 * and each change reports onGamePadOptionsChanged. The created broadcast is sent once per view,
 * and dismiss sends the dismissed broadcast at most once per view. That holds whether the user
 * leaves by a button, by back, or by the view being destroyed.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.gui.model.RetroGameActivityViewModel;
import ua.com.brivemex.md2genemulator.gui.model.SettingsViewModel;

/**
 * In-game settings shown over the game: game options (save, load, reset, tune controls, exit) and
 * the gamepad options. It announces itself with ACTION_SETTINGS_DIALOG_CREATED and
 * ACTION_SETTINGS_DISMISSED, so the game pauses while it is shown.
 */
public class FragmentSettings extends Fragment {

    /**
     * Public so other code can read the same preference entries that this screen writes.
     */
    public static final String GAMEPAD_MODE_KEY = "gen_settings_gamepad_mode";
    public static final String EXTRA_BUTTON_MODE_KEY = "gen_settings_extrabutton_mode";
    public static final String VIBRATION_MODE_KEY = "vibration_mode_tag";
    public static final String HIDDEN_CONTROLS_KEY = "hidden_controls_mode_tag";

    private SettingsViewModel settingsViewModel;
    private SharedPreferences preferences;
    /**
     * Makes dismiss one-shot per view; onViewCreated resets it so a recreated view can announce
     * itself again.
     */
    private boolean dismissSent;

    public FragmentSettings() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settingsViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        dismissSent = false;
        // Announced as soon as the view exists, so the game can pause before any click.
        sendAppBroadcast(RetroGameActivityViewModel.ACTION_SETTINGS_DIALOG_CREATED);

        view.findViewById(R.id.btn_settings_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_settings_save).setOnClickListener(v -> {
            settingsViewModel.getGameOptionsClickListener().onSaveGameClicked();
            dismiss();
        });
        view.findViewById(R.id.btn_settings_load).setOnClickListener(v -> {
            settingsViewModel.getGameOptionsClickListener().onLoadGameClicked();
            dismiss();
        });
        view.findViewById(R.id.btn_settings_reset).setOnClickListener(v -> {
            settingsViewModel.getGameOptionsClickListener().onResetGameClicked();
            dismiss();
        });
        view.findViewById(R.id.btn_settings_tune_controls).setOnClickListener(v -> {
            settingsViewModel.getGameOptionsClickListener().onTuneControlsClicked();
            dismiss();
        });
        // Exit stays on settings: its dialog decides, and cancelling it comes back here.
        view.findViewById(R.id.btn_settings_exit).setOnClickListener(v ->
                settingsViewModel.getGameOptionsClickListener().onExitGameClicked());

        // The gamepad mode defaults to index 1 (show XYZ); the extra button and vibration modes
        // default to index 0, their first buttons.
        bindChoice(view.findViewById(R.id.rg_gamepad_mode), GAMEPAD_MODE_KEY, 1,
                R.id.rb_gamepad_mode_hide_xyz, R.id.rb_gamepad_mode_show_xyz);
        bindChoice(view.findViewById(R.id.rg_extra_button_mode), EXTRA_BUTTON_MODE_KEY, 0,
                R.id.rb_extra_button_none, R.id.rb_extra_button_mode, R.id.rb_extra_button_shifts);
        bindChoice(view.findViewById(R.id.rg_vibration_mode), VIBRATION_MODE_KEY, 0,
                R.id.rb_vibration_off, R.id.rb_vibration_buttons, R.id.rb_vibration_all);

        CheckBox hiddenControls = view.findViewById(R.id.cb_hidden_controls);
        // The stored value is set before the listener is attached, so restoring it neither writes
        // it back nor reports a change.
        hiddenControls.setChecked(preferences.getBoolean(HIDDEN_CONTROLS_KEY, false));
        hiddenControls.setOnCheckedChangeListener((button, checked) -> {
            preferences.edit().putBoolean(HIDDEN_CONTROLS_KEY, checked).apply();
            settingsViewModel.getGamePadOptionsChangeListener().onGamePadOptionsChanged();
        });

        // Tied to the view's lifecycle, so back is only taken over while this view exists.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        dismiss();
                    }
                });
    }

    /**
     * The option's stored int is the index of its radio button in buttonIds.
     */
    private void bindChoice(RadioGroup group, String key, int defaultValue, int... buttonIds) {
        // The stored index picks the button to check, for example EXTRA_BUTTON_MODE_KEY holding 2
        // checks rb_extra_button_shifts; a value out of range leaves the group unchecked.
        int value = preferences.getInt(key, defaultValue);
        if (value >= 0 && value < buttonIds.length) {
            // Checked before the listener is attached, so the restored choice does not trigger a
            // write.
            group.check(buttonIds[value]);
        }
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Stores the position of the checked id in buttonIds; an id not in the list writes
            // nothing and reports no change.
            for (int i = 0; i < buttonIds.length; i++) {
                if (buttonIds[i] == checkedId) {
                    preferences.edit().putInt(key, i).apply();
                    settingsViewModel.getGamePadOptionsChangeListener().onGamePadOptionsChanged();
                    return;
                }
            }
        });
    }

    /**
     * The activity pops this screen when the dismiss broadcast reaches it.
     */
    private void dismiss() {
        // Further calls after the first do nothing, so a button tap followed by onDestroyView
        // sends only one dismissal.
        if (dismissSent) return;
        dismissSent = true;
        sendAppBroadcast(RetroGameActivityViewModel.ACTION_SETTINGS_DISMISSED);
    }

    /**
     * Leaving by any other way (the activity pops it after an ad) still lets the game resume; a
     * configuration change keeps the screen, so it sends nothing.
     */
    @Override
    public void onDestroyView() {
        // A configuration change keeps this screen, so no dismissal is sent for it.
        if (!requireActivity().isChangingConfigurations()) {
            dismiss();
        }
        super.onDestroyView();
    }

    private void sendAppBroadcast(String action) {
        // setPackage limits delivery to this app's own receivers.
        requireContext().sendBroadcast(new Intent(action).setPackage(requireContext().getPackageName()));
    }
}
