/*
 * Feeds games into a RecyclerView grid through SortedListAdapter, ordered by COMPARATOR. Items in
 * the grid's final line get their own view type, so their holders are made with room below them.
 * The span count is read from a GridLayoutManager on attach. replaceAll rebinds every position
 * because the final line shifts whenever the list size changes.
 */
package ua.com.brivemex.md2genemulator.gui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.wrdlbrnft.sortedlistadapter.SortedListAdapter;

import java.util.Comparator;
import java.util.List;

import ua.com.brivemex.build.GameItemViewHolder;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;

/**
 * The games grid: most clicked games first, then by name.
 */
public class GamesListRecyclerAdapter extends SortedListAdapter<GamesListItem> {
    /**
     * Orders by descending rating, then by name ignoring case, then by key as a tiebreaker, so
     * games with the same rating and name keep a fixed order. String.valueOf turns a null name or
     * key into "null" instead of throwing.
     */
    private static final Comparator<GamesListItem> COMPARATOR = (a, b) -> {
        int byRating = Integer.compare(b.getInsideRating(), a.getInsideRating());
        if (byRating != 0) return byRating;
        int byName = String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        return byName != 0 ? byName : String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
    };

    private static final int VIEW_TYPE_LAST_LINE = 1;

    private final Listener listener;
    private final Repository repository;
    private final LastGameDataRepository lastGameDataRepository;
    /**
     * Stays 1 under any layout manager that is not a grid, so only the final item counts as the
     * last line.
     */
    private int spanCount = 1;

    public GamesListRecyclerAdapter(Listener listener, Repository repository, LastGameDataRepository lastGameDataRepository) {
        super(GamesListItem.class, COMPARATOR);
        this.listener = listener;
        this.repository = repository;
        this.lastGameDataRepository = lastGameDataRepository;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        }
    }

    /**
     * The rows of the grid's last line get room below them, so that the floating buttons never
     * cover their buttons.
     */
    @Override
    public int getItemViewType(int position) {
        // The threshold is the first position of the final line. With 10 items and 3 spans,
        // (10-1)/3*3 = 9, so only position 9 qualifies; with 9 items, 8/3*3 = 6, so positions 6 to
        // 8 do. With no items Java's integer division gives 0 and there is nothing to mark.
        return position >= (getItemCount() - 1) / spanCount * spanCount ? VIEW_TYPE_LAST_LINE : 0;
    }

    /**
     * Rows may move into or out of the last line: each is bound again, and made again where its
     * line changed.
     */
    @Override
    public void replaceAll(List<GamesListItem> newItems) {
        super.replaceAll(newItems);
        // Passes the view-type constant as the payload; the call covers every position, not only
        // the ones that moved.
        notifyItemRangeChanged(0, getItemCount(), VIEW_TYPE_LAST_LINE);
    }

    @NonNull
    @Override
    public ViewHolder<GamesListItem> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        // The last-line flag is fixed when the holder is created, so it only changes when a new
        // holder is made for that view type.
        return new GameItemViewHolder(itemView, listener, repository, viewType == VIEW_TYPE_LAST_LINE,
                lastGameDataRepository);
    }

    public interface Listener {
        void onGameClicked(GamesListItem item);

        void onRemoveGameClicked(GamesListItem item);
    }
}
