package ua.com.brivemex.md2genemulator.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A catalog ROM: its CRC32 (lowercase hex) and system.
 */
@Entity
data class RomInfo(@PrimaryKey val id: Int, val crc: String, val systemShortName: String)
