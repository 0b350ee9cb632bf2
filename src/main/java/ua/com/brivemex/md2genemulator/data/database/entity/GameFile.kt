package ua.com.brivemex.md2genemulator.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A ROM file found in the downloads folder: its name, CRC32 (lowercase hex), path and system id.
 */
@Entity
data class GameFile(
    @PrimaryKey val filePath: String,
    val name: String,
    val hashCRC: String,
    val systemId: String?
)
