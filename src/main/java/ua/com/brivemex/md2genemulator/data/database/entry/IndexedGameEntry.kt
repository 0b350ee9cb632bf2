package ua.com.brivemex.md2genemulator.data.database.entry

class IndexedGameEntry(fileName: String, romId: Int?) {
    val fileName: String
    val romId: Int?

    init {
        this.fileName = fileName
        this.romId = romId
    }

    override fun toString(): String {
        // Outputs id as a quoted string. A null romId formats as "null".
        return String.format("{\"id\":\"%d\", \"rom_url\":\"https://roms.example/game/roms/%s\"}", romId, fileName)
    }
}
