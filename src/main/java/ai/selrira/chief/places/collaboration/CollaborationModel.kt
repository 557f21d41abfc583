package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.CollaborationSummary
import ai.selrira.chief.client.places.collaboration

suspend fun underWaySummary(
    api: ChiefApi?,
    projectId: String?,
): CollaborationSummary? =
    if (api == null || projectId == null || !ChatApi.isUuid(projectId)) {
        null
    } else {
        try {
            // The id is lowercased before building the space scope.
            api.collaboration.summary(CollaborationScope.Space(projectId.lowercase()))
        } catch (error: ChiefError) {
            null
        }
    }
