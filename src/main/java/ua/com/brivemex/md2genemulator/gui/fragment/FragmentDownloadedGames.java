/*
 * Reuses the all-games screen with the downloaded-games view model, then adds the import button
 * and toast reports. After super has set up the list, it registers itself as the view model's
 * callback and shows the add-file button.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.gui.model.FragmentDownloadedGamesViewModel;
import ua.com.brivemex.md2genemulator.gui.model.GamesFragmentViewModel;

/**
 * The downloaded tab: the games on the device, and a button that imports a ROM file.
 */
public class FragmentDownloadedGames extends FragmentAllGames implements FragmentDownloadedGamesViewModel.Callback {

    @Override
    protected GamesFragmentViewModel createViewModel() {
        return new ViewModelProvider(requireActivity()).get(FragmentDownloadedGamesViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast holds because createViewModel above returns a FragmentDownloadedGamesViewModel.
        FragmentDownloadedGamesViewModel downloadedViewModel = (FragmentDownloadedGamesViewModel) viewModel;
        downloadedViewModel.addCallback(this);
        View addFile = view.findViewById(R.id.btn_add_file);
        // The button comes from the layout shared with the all-games tab; only this fragment makes
        // it visible.
        addFile.setVisibility(View.VISIBLE);
        // The activity is looked up at click time, not captured when the view is created.
        addFile.setOnClickListener(v -> downloadedViewModel.addFileClicked(requireActivity()));
    }

    @Override
    public void onFileError(@NonNull String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCopySuccessful() {
        Toast.makeText(requireContext(), R.string.file_copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(@NonNull String gameName) {
        // gameName fills the placeholder in the cannot_remove_game string.
        Toast.makeText(requireContext(), getString(R.string.cannot_remove_game, gameName), Toast.LENGTH_LONG).show();
    }
}
