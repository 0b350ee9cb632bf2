package ua.com.brivemex.md2genemulator.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A release's cover image.
 */
@Entity
data class Cover(@PrimaryKey val releaseId: Int, val url: String)
