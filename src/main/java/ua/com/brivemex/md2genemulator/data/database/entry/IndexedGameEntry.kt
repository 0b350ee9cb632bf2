/*
 * An indexed file name paired with an optional ROM id.
 */
package ua.com.brivemex.md2genemulator.data.database.entry

class IndexedGameEntry(val fileName: String, val romId: Int?) {
    override fun toString(): String {
        // When `romId` is null, `%d` prints "null" inside the quotes.
        return String.format("{\"id\":\"%d\", \"rom_url\":\"https://roms.example/game/roms/%s\"}", romId, fileName)
    }
}
