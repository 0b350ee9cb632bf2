/*
 * Game details for display, either with ROM link, developer and cover fields or built from a local
 * game file.
 */
package ua.com.brivemex.md2genemulator.data.database.entry

import ua.com.brivemex.md2genemulator.data.database.entity.GameFile

class LinkedGamesEntry(
    val romLinkId: Int?,
    val romLinkUrl: String?,
    var name: String?,
    val developer: String?,
    val coverUrl: String?,
    val hashCrc: String,
    var path: String?,
    var fileName: String?
) {
    companion object {
        @JvmStatic
        fun fromGameFile(gameFile: GameFile): LinkedGamesEntry {
            return LinkedGamesEntry(
                null,
                null,
                gameFile.name,
                null,
                null,
                gameFile.hashCRC,
                gameFile.filePath,
                gameFile.name
            )
        }
    }
}
