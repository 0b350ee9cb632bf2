package ua.com.brivemex.md2genemulator.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A system of the catalog, by its short name (md, nes, ...).
 */
@Entity
data class SystemInfo(@PrimaryKey val shortName: String)
