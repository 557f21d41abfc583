/*
 * Stores a zone string, and perform passes it unchanged to the model's setTimeZone.
 */
package ai.selrira.chief.places.account

class PrivacyTimeZoneUpdate(
    private val model: AccountModel,
    private val zone: String,
) {
    suspend fun perform() { model.setTimeZone(zone) }
}
