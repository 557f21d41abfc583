package ai.selrira.chief.places.account

import ai.selrira.chief.places.caps.timeZones

/** The time zones the account page offers, and how one reads. */
internal object SettingsZones {
    /** A zone as a person says it: its place, with spaces for underscores. */
    fun words(zone: String): String = zone.substringAfterLast('/').replace('_', ' ')

    /** The device's zones, with the stored one kept first when the device doesn't list it. */
    fun choices(current: String?): List<String> =
        timeZones().let { zones -> if (current == null || current in zones) zones else listOf(current) + zones }
}
