package ua.com.brivemex.md2genemulator.data.storage

import android.content.Context
import java.io.File

/**
 * Where the app keeps the ROM files it downloads or imports.
 */
class Storage {
    companion object {
        fun getDefaultDownloadsDir(context: Context): File {
            val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "roms")
            dir.mkdirs()
            return dir
        }
    }
}
