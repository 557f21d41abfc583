/*
 * Requests a share link for the cap, wrapped in CapsModel.attempt.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

internal suspend fun linkedAttempt(api: CapsApi, capId: String) =
    CapsModel.attempt { api.shareLink(capId) }
