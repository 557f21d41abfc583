/*
 * Sets the time zone, then phrases the zone that setTimeZone returned through SettingsZones.words.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

suspend fun AccountPageApi.timeZoneSaid(zone: String): String =
    "Your time zone is ${SettingsZones.words(setTimeZone(zone))} now."
