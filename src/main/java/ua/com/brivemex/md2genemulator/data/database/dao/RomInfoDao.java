/*
 * Room DAO that bulk-writes catalog ROM rows; a row with a known id replaces the stored one, CRC
 * and system included.
 */
package ua.com.brivemex.md2genemulator.data.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import java.util.List;

import ua.com.brivemex.md2genemulator.data.database.entity.RomInfo;

@Dao
public interface RomInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<RomInfo> items);
}
