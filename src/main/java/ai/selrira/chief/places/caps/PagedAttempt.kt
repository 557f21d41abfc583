/*
 * Fetches the cap's page from the API, wrapped in CapsModel.attempt.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

internal suspend fun pagedAttempt(api: CapsApi, capId: String) =
    CapsModel.attempt { api.page(capId) }
