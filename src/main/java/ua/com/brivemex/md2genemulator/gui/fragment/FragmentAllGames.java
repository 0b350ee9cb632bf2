/*
 * Shows a game list from an activity-scoped view model, filtered by the query held in
 * FragmentMainViewModel. The latest unfiltered list is kept in games, so either a new list or a
 * new query can redo the filter without waiting for the other. Clicks and removals go to the view
 * model. Subclasses change the data source by overriding createViewModel.
 */
package ua.com.brivemex.md2genemulator.gui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;
import ua.com.brivemex.md2genemulator.gui.adapter.GamesListRecyclerAdapter;
import ua.com.brivemex.md2genemulator.gui.model.FragmentAllGamesViewModel;
import ua.com.brivemex.md2genemulator.gui.model.FragmentMainViewModel;
import ua.com.brivemex.md2genemulator.gui.model.GamesFragmentViewModel;
import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;

/**
 * The all-games tab: the catalog grid, filtered by the main screen's search query.
 */
public class FragmentAllGames extends Fragment implements GamesListRecyclerAdapter.Listener {
    protected GamesFragmentViewModel viewModel;
    /**
     * Starts empty, so a query that arrives before the first list filters nothing.
     */
    private List<GamesListItem> games = new ArrayList<>();

    public FragmentAllGames() {
        super(R.layout.fragment_games);
    }

    protected GamesFragmentViewModel createViewModel() {
        // Scoped to the activity, so the view model and its data outlive this fragment's view.
        return new ViewModelProvider(requireActivity()).get(FragmentAllGamesViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is created here and not in a field initializer, so a subclass's
        // createViewModel override applies and viewModel is set before the subclass's
        // onViewCreated continues after super.
        viewModel = createViewModel();
        FragmentMainViewModel mainViewModel = new ViewModelProvider(requireActivity()).get(FragmentMainViewModel.class);
        GamesListRecyclerAdapter adapter = new GamesListRecyclerAdapter(this, viewModel.getRepository(),
                new LastGameDataRepository());
        RecyclerView list = view.findViewById(R.id.games_list);
        list.setLayoutManager(BuildHelper.getLayoutManager(requireContext()));
        list.setAdapter(adapter);
        viewModel.getGames().observe(getViewLifecycleOwner(), items -> {
            games = items;
            // The current query may be null before one is set; filterByName receives it as it is.
            adapter.replaceAll(GamesFragmentViewModel.filterByName(games, mainViewModel.getQuery().getValue()));
        });
        // Both observers are tied to the view's lifecycle, so they stop when the view is destroyed
        // and each new view registers fresh ones.
        mainViewModel.getQuery().observe(getViewLifecycleOwner(), query ->
                adapter.replaceAll(GamesFragmentViewModel.filterByName(games, query)));
    }

    @Override
    public void onGameClicked(GamesListItem item) {
        viewModel.onGameClicked(requireActivity(), item);
    }

    @Override
    public void onRemoveGameClicked(GamesListItem item) {
        viewModel.removeGame(item);
    }
}
