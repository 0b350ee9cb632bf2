/*
 * A file path to launch, with an optional system short name.
 */
package ua.com.brivemex.md2genemulator.data.database.entry

class GameLaunchDataEntry(val filePath: String, val systemShortName: String?)
