/*
 * Ad configuration: a version, a timeout and placement-to-type pairs.
 */
package ua.com.brivemex.md2genemulator.business.model

data class AdsSettings(
    val ver: Int,
    val timeout_min: Int,
    val ad_map: List<Mode>
){
    data class Mode(val place: String, val type: String)
}
