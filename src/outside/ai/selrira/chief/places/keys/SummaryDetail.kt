package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.KeySummary

/**
 * Fetches the key for one summary row, paired with the summary's handle.
 * A [ChiefError] gives the handle with a null key instead of throwing.
 */
private suspend fun summaryDetail(summary: KeySummary, model: KeysModel) = try {
    val handle = summary.handle
    handle to model.api.keys.key(handle).key
} catch (_: ChiefError) {
    // The handle comes from summary again because the try block's handle is out of scope here.
    summary.handle to null
}
