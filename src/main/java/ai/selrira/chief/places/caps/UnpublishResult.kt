/*
 * Unpublishes the cap, returning a fixed message only after the API call returns.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

internal suspend fun unpublishResult(api: CapsApi, capId: String): String {
    api.unpublish(capId)
    return "Unpublished. Its public address no longer answers."
}
