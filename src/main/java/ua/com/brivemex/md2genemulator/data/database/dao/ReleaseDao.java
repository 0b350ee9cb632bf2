/*
 * Room DAO that writes catalog releases, replacing by id, and reads which download links belong to
 * free releases.
 */
package ua.com.brivemex.md2genemulator.data.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import ua.com.brivemex.md2genemulator.data.database.entity.Release;

@Dao
public interface ReleaseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Release> releases);

    /**
     * The join is on romId, so a link is listed once for each free release of its ROM.
     */
    @Query("SELECT RomLink.id FROM RomLink JOIN Release ON Release.romId = RomLink.romId WHERE Release.free = 1")
    List<Integer> getFreeRomLinkIds();
}
