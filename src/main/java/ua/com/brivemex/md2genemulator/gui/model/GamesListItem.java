package ua.com.brivemex.md2genemulator.gui.model;

import androidx.annotation.NonNull;

import java.util.Objects;

import ua.com.brivemex.md2genemulator.data.database.entry.LinkedGamesEntry;

/**
 * One game of the lists: a catalog game, a local file, or both. It is downloaded when a local file
 * stands behind it.
 */
public class GamesListItem {
    private final LinkedGamesEntry entry;
    private final boolean free;
    private int insideRating;

    public GamesListItem(@NonNull LinkedGamesEntry entry, boolean free) {
        this.entry = entry;
        this.free = free;
    }

    public String getName() {
        return entry.getName();
    }

    public String getCompany() {
        return entry.getDeveloper();
    }

    public String getCoverUrl() {
        return entry.getCoverUrl();
    }

    public String getRomUrl() {
        return entry.getRomLinkUrl();
    }

    public String getHashCrc() {
        return entry.getHashCrc();
    }

    public String getPath() {
        return entry.getPath();
    }

    public boolean isDownloaded() {
        return entry.getPath() != null;
    }

    public boolean isFree() {
        return free;
    }

    public int getInsideRating() {
        return insideRating;
    }

    public void setInsideRating(int insideRating) {
        this.insideRating = insideRating;
    }

    /**
     * The key this game is known by: its ROM link, or its CRC for a local file.
     */
    public String getKey() {
        return getRomUrl() != null ? getRomUrl() : getHashCrc();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GamesListItem)) return false;
        GamesListItem other = (GamesListItem) o;
        return free == other.free && Objects.equals(getKey(), other.getKey())
                && Objects.equals(getName(), other.getName()) && Objects.equals(getCompany(), other.getCompany())
                && Objects.equals(getCoverUrl(), other.getCoverUrl()) && Objects.equals(getPath(), other.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKey(), getPath());
    }
}
