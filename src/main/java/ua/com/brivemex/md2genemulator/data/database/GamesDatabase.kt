/*
 * Room database over six game-related tables, with one DAO per table, served as a single lazily
 * built instance.
 */
package ua.com.brivemex.md2genemulator.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ua.com.brivemex.build.BuildHelper
import ua.com.brivemex.md2genemulator.data.database.dao.CoverDao
import ua.com.brivemex.md2genemulator.data.database.dao.GameFileDao
import ua.com.brivemex.md2genemulator.data.database.dao.ReleaseDao
import ua.com.brivemex.md2genemulator.data.database.dao.RomInfoDao
import ua.com.brivemex.md2genemulator.data.database.dao.RomLinkDao
import ua.com.brivemex.md2genemulator.data.database.dao.SystemInfoDao
import ua.com.brivemex.md2genemulator.data.database.entity.Cover
import ua.com.brivemex.md2genemulator.data.database.entity.GameFile
import ua.com.brivemex.md2genemulator.data.database.entity.Release
import ua.com.brivemex.md2genemulator.data.database.entity.RomInfo
import ua.com.brivemex.md2genemulator.data.database.entity.RomLink
import ua.com.brivemex.md2genemulator.data.database.entity.SystemInfo

/**
 * The schema is at version 1. Raising it without a migration would trigger the destructive
 * fallback below.
 */
@Database(
    entities = [GameFile::class,
        Release::class,
        Cover::class,
        SystemInfo::class,
        RomInfo::class,
        RomLink::class],
    version = 1
)
abstract class GamesDatabase : RoomDatabase() {
    abstract fun gameFileDao(): GameFileDao
    abstract fun releaseDao(): ReleaseDao
    abstract fun coverDao(): CoverDao
    abstract fun systemInfoDao(): SystemInfoDao
    abstract fun romInfoDao(): RomInfoDao
    abstract fun romLinkDao(): RomLinkDao

    companion object {
        /**
         * Set on the first `getInstance` call. Later calls reuse it whatever context they pass.
         */
        private var instance: GamesDatabase? = null

        fun getInstance(context: Context): GamesDatabase {
            if (instance == null) {
                // On a schema version mismatch with no migration, `fallbackToDestructiveMigration`
                // drops and recreates the tables, so stored rows are lost.
                instance = Room.databaseBuilder(
                    context,
                    GamesDatabase::class.java, BuildHelper.GAMES_NEW_DB_NAME
                ).fallbackToDestructiveMigration().build()
            }
            // `instance` is non-null here because the branch above assigns it.
            return instance!!
        }
    }
}
