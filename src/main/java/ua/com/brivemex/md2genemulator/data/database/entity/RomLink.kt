package ua.com.brivemex.md2genemulator.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Where a catalog ROM can be downloaded from.
 */
@Entity
data class RomLink(@PrimaryKey val id: Int, val romId: Int, val url: String)
