package ua.com.brivemex.md2genemulator.gui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.github.wrdlbrnft.sortedlistadapter.SortedListAdapter;

import java.util.Comparator;

import ua.com.brivemex.build.GameItemViewHolder;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;

/**
 * The games grid: most clicked games first, then by name.
 */
public class GamesListRecyclerAdapter extends SortedListAdapter<GamesListItem> {
    private static final Comparator<GamesListItem> COMPARATOR = (a, b) -> {
        int byRating = Integer.compare(b.getInsideRating(), a.getInsideRating());
        if (byRating != 0) return byRating;
        int byName = String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        return byName != 0 ? byName : String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
    };

    private final Listener listener;
    private final Repository repository;
    private final LastGameDataRepository lastGameDataRepository;

    public GamesListRecyclerAdapter(Listener listener, Repository repository, LastGameDataRepository lastGameDataRepository) {
        super(GamesListItem.class, COMPARATOR);
        this.listener = listener;
        this.repository = repository;
        this.lastGameDataRepository = lastGameDataRepository;
    }

    @NonNull
    @Override
    public ViewHolder<GamesListItem> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        return new GameItemViewHolder(itemView, listener, repository, false, lastGameDataRepository);
    }

    public interface Listener {
        void onExampleModelClicked(GamesListItem item);

        void onRemoveGameClicked(GamesListItem item);
    }
}
