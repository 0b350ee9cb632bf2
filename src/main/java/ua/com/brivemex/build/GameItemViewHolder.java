/*
 * Binds one game row in a sorted list: title, company, cover image, a progress button that reads
 * Download or Play, and a menu for removing a downloaded game. Clicking the button reports the
 * game to the listener. For a game not yet downloaded, the click also attaches an observer to the
 * repository's shared downloads list, and that observer mirrors the game's progress on the button.
 * The observer is kept in a field together with the ROM url it follows. That lets performBind,
 * createDownloadObserver and updateAction detach it when the row shows another game, when a new
 * click replaces it, or when the game is downloaded. Reaching 100 percent marks the game
 * downloaded in the last-game repository, and the Play state appears on the next bind.
 */
package ua.com.brivemex.build;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Observer;

import com.github.wrdlbrnft.sortedlistadapter.SortedListAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Objects;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.downloader.DownloadInfo;
import ua.com.brivemex.md2genemulator.gui.adapter.GamesListRecyclerAdapter;
import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;

public class GameItemViewHolder extends SortedListAdapter.ViewHolder<GamesListItem> {
    private final ProgressButtonView buttonView;
    private final GamesListRecyclerAdapter.Listener gameItemListener;
    private final TextView title;
    private final TextView company;
    private final ImageView ivCover;
    private final Repository repository;
    private final View moreView;
    private final View moreBack;
    private final LastGameDataRepository lastGameDataRepository;
    /**
     * Registered with observeForever on click; null until the first click on a game that is not
     * downloaded.
     */
    private Observer<List<DownloadInfo>> downloadObserver;
    /**
     * ROM url followed by the current observer; performBind compares it with the newly bound item.
     */
    private String downloadUrl;

    public GameItemViewHolder(@NonNull View itemView, GamesListRecyclerAdapter.Listener gameItemListener, Repository repository, boolean isPaddingNeeded, LastGameDataRepository lastGameDataRepository) {
        super(itemView);
        this.gameItemListener = gameItemListener;
        title = itemView.findViewById(R.id.tv_title);
        company = itemView.findViewById(R.id.tv_company);
        buttonView = itemView.findViewById(R.id.progress_button);
        ivCover = itemView.findViewById(R.id.iv_cover);
        this.repository = repository;
        moreView = itemView.findViewById(R.id.iv_more);
        moreBack = itemView.findViewById(R.id.iv_circle);
        this.lastGameDataRepository = lastGameDataRepository;

        // Bottom padding equals the download button height plus its margin, and each dimension is
        // cut to an int before the two are added.
        if (isPaddingNeeded) {
            itemView.setPadding(0, 0, 0, (int) itemView.getContext().getResources().getDimension(R.dimen.download_button_height) + (int) itemView.getContext().getResources().getDimension(R.dimen.download_button_margin));
        }
    }

    @Override
    protected void performBind(GamesListItem gamesListItem) {
        // A row bound to another game stops following the previous game's download.
        if (!Objects.equals(gamesListItem.getRomUrl(), downloadUrl)) {
            // When the row is bound again to the same game, the observer stays, so a running
            // download keeps updating the button.
            repository.getDownloadsList().removeObserver(downloadObserver);
        }
        title.setText(gamesListItem.getName());
        company.setText(gamesListItem.getCompany());
        // Listeners are set again on every bind, so the lambdas capture the item the row shows
        // now.
        buttonView.setOnClickListener(v -> {
            if (gameItemListener != null) {
                gameItemListener.onGameClicked(gamesListItem);
            }

            // observeForever is not tied to a lifecycle. This observer is replaced on the next
            // click, and removed when the row is bound to another game or to a downloaded item.
            if (!gamesListItem.isDownloaded()) {
                // Must run before observeForever: it detaches the old observer and stores the new
                // one in the field that the next line registers.
                createDownloadObserver(gamesListItem);
                repository.getDownloadsList().observeForever(downloadObserver);
            }
            // Runs on every click, whether or not the game is downloaded.
            lastGameDataRepository.updateInsideRatingAndSave(gamesListItem, repository.getContext());
        });
        String coverUrl = gamesListItem.getCoverUrl();
        // Without a cover url the image view is left as it is.
        if (coverUrl != null) {
            Picasso picasso = Picasso.get();
            picasso.setIndicatorsEnabled(false);
            // fit() scales the image to the view's measured size, and both the placeholder and the
            // error image are the splash icon.
            picasso.load(Uri.parse(coverUrl)).placeholder(R.drawable.splash_icon).error(R.drawable.splash_icon).fit().into(ivCover);
        }
        updateAction(gamesListItem);

        // The popup has a single entry, and choosing it opens the confirmation dialog.
        moreView.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.getMenu().add(moreView.getContext().getString(R.string.menu_remove_game));
            popup.setOnMenuItemClickListener(item -> {
                showAlert(v.getContext(), gamesListItem);
                return true;
            });

            popup.show();
        });
    }

    private void showAlert(Context context, GamesListItem gamesListItem) {
        // Not cancelable, so the dialog closes only through OK or Cancel.
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_remove)
                .setTitle(R.string.remove_game_title)
                .setMessage(R.string.remove_game_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The downloaded flag is cleared before the listener is told about the
                    // removal.
                    lastGameDataRepository.unSetDownloaded(gamesListItem, repository.getContext());
                    gameItemListener.onRemoveGameClicked(gamesListItem);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create()
                .show();

    }

    private void createDownloadObserver(GamesListItem gamesListItem) {
        // Detaching first keeps at most one observer from this row registered, since each click
        // creates a new one.
        repository.getDownloadsList().removeObserver(downloadObserver);
        downloadUrl = gamesListItem.getRomUrl();
        downloadObserver = downloadItems -> {
            for (DownloadInfo downloadInfo : downloadItems) {
                // Every entry whose url equals this game's ROM url updates the button; getUrl must
                // not return null, or equals would throw.
                if (downloadInfo.getUrl().equals(gamesListItem.getRomUrl())) {
                    handleProgress(downloadInfo.getProgress(), gamesListItem);
                }
            }
        };
    }

    /**
     * Updates stop once the item reports downloaded. Reaching 100 marks the item downloaded; the
     * switch to Play happens in updateAction on the next bind.
     */
    private void handleProgress(Integer progress, GamesListItem gameItem) {
        if (!gameItem.isDownloaded()) {
            buttonView.setProgress(progress);
            // A progress of 42 shows "42%"; setText(String) also removes the Download icon.
            buttonView.setText(progress + "%");

            // Any value of 100 or more marks the game downloaded.
            if (progress >= 100) {
                Log.d("AdapterLog", "Download complete: " + gameItem.getName());
                lastGameDataRepository.setDownloaded(gameItem, repository.getContext());
            }
        }
    }


    private void updateAction(GamesListItem item) {
        // A game that is not free shows the premium badge.
        buttonView.setFree(item.isFree());

        if (item.isDownloaded()) {
            // A downloaded game has no progress left to follow.
            repository.getDownloadsList().removeObserver(downloadObserver);
            buttonView.setProgress(100);
            buttonView.setText(R.string.play, R.drawable.ic_play);
            moreView.setVisibility(View.VISIBLE);
            moreBack.setVisibility(View.VISIBLE);
        } else {
            // Resets to zero on every bind, so a download still running shows 0 until the list
            // emits its next update.
            buttonView.setProgress(0);
            buttonView.setText(R.string.download, R.drawable.ic_download);
            moreView.setVisibility(View.GONE);
            moreBack.setVisibility(View.GONE);
        }
    }
}
