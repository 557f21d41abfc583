package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AccountApi

/**
 * Report the owner's zone to her server. Only a zone that landed is remembered under [lastKey],
 * so a failed report leaves nothing saved.
 *
 * A [ChiefError] on either step is swallowed here, not thrown.
 */
suspend fun reportOwnerZone(
    account: AccountApi,
    zone: java.util.TimeZone,
    model: ChiefAppModel,
    lastKey: String,
) {
    try {
        account.report(zone)
    } catch (_: ChiefError) {
        // Returning here skips the save, so this call never stores a zone her server did not
        // accept.
        return
    }
    try {
        model.prefs.edit().putString(lastKey, zone.id).apply()
    } catch (_: ChiefError) {
    }
}
