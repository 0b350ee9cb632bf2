/*
 * Room DAO over GameFile rows, the ROM files found on the device, and their joins by CRC with the
 * catalog tables.
 */
package ua.com.brivemex.md2genemulator.data.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import io.reactivex.Single;
import ua.com.brivemex.md2genemulator.data.database.entity.GameFile;
import ua.com.brivemex.md2genemulator.data.database.entry.GameLaunchDataEntry;
import ua.com.brivemex.md2genemulator.data.database.entry.LinkedGamesEntry;

@Dao
public interface GameFileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<GameFile> gameFiles);

    /**
     * With an empty list, the NOT IN condition holds for every row, so all rows are deleted.
     */
    @Query("DELETE FROM GameFile WHERE filePath NOT IN (:paths)")
    void deleteAllExcept(List<String> paths);

    /**
     * CRCs are compared as text, so both sides must share case; GamesDataManager writes both in
     * lowercase.
     */
    @Query("SELECT * FROM GameFile WHERE hashCRC NOT IN (SELECT crc FROM RomInfo)")
    List<GameFile> getUnlinkedFiles();

    /**
     * With two files of the same CRC, either may be returned. With none, Room's Single fails with
     * an error instead of emitting.
     */
    @Query("SELECT GameFile.filePath AS filePath, GameFile.systemId AS systemShortName FROM GameFile WHERE hashCRC = :crc LIMIT 1")
    Single<GameLaunchDataEntry> getGameLaunchData(String crc);

    /**
     * Every catalog game with its link, cover and, when it is on the device, its local file.
     */
    @Query("SELECT RomLink.id AS romLinkId, RomLink.url AS romLinkUrl, Release.name AS name, "
            + "Release.developer AS developer, Cover.url AS coverUrl, RomInfo.crc AS hashCrc, "
            + "GameFile.filePath AS path, GameFile.name AS fileName "
            + "FROM RomLink JOIN RomInfo ON RomInfo.id = RomLink.romId "
            + "JOIN Release ON Release.romId = RomInfo.id "
            + "LEFT JOIN Cover ON Cover.releaseId = Release.id "
            + "LEFT JOIN GameFile ON GameFile.hashCRC = RomInfo.crc")
    List<LinkedGamesEntry> getLinkedGames();
}
