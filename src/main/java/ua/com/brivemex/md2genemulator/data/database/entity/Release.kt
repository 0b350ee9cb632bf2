package ua.com.brivemex.md2genemulator.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The game a catalog ROM holds: name, developer, and whether it is free.
 */
@Entity
data class Release(
    @PrimaryKey val id: Int,
    val romId: Int,
    val name: String,
    val developer: String?,
    val free: Boolean
)
