package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDraft
import ai.selrira.chief.client.places.SpacesApi

/**
 * Ask Chief to make a cap for the space, under a label of at most 80 characters. The answer
 * tells whether it was made, proposed for an admin's approval, or refused.
 */
internal suspend fun makeCapMessage(
    api: SpacesApi,
    space: SpaceDraft,
    offer: String,
    ttlSeconds: Int?,
): String {
    // Trimming before taking keeps surrounding spaces from using up the 80 characters.
    val result = api.makeCap(space.id, offer.trim().take(80), ttlSeconds)
    // Every other status, refusal included, shows the server's message, or a fixed line when it
    // gives none.
    return when (result.status) {
        "shared" -> "Made. Anyone you give its link uses what the space offers through it, " +
            "never the caps inside. It's in Caps."
        "proposed" -> "Proposed. A space admin approves it, and it is made then, as yours, " +
            "in the space."
        else -> result.message ?: "Chief could not make that cap."
    }
}
