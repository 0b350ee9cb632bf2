package ua.com.brivemex.md2genemulator.data

import java.util.Locale

/**
 * The systems the app can run: each with its id, the core that runs it and its ROM file extensions.
 */
enum class GameSystem(val id: String, val coreFileName: String, private val extensions: List<String>) {
    MD("md", "genesis_core.so", listOf("md", "gen", "smd", "bin")),
    NES("nes", "nes_core.so", listOf("nes")),
    GBA("gba", "gba_core.so", listOf("gba")),
    PSP("psp", "psp_core.so", listOf("iso", "cso"));

    companion object {
        fun findById(id: String?): GameSystem? = values().firstOrNull { it.id == id }

        fun findByFileExtension(extension: String?): GameSystem? {
            val ext = extension?.lowercase(Locale.ROOT) ?: return null
            return values().firstOrNull { ext in it.extensions }
        }

        /**
         * The system whose ROM extension is the text after the name's last dot, if any.
         */
        fun findByFileName(fileName: String): GameSystem? =
            if (fileName.contains('.')) findByFileExtension(fileName.substringAfterLast('.')) else null

        fun isValidFileName(fileName: String): Boolean = findByFileName(fileName) != null
    }
}
