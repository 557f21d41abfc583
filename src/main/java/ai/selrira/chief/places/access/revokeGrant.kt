package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ChiefGrant

// Revokes the given grant through the model.
internal suspend fun revokeGrant(model: AccessModel, api: ChiefApi, grant: ChiefGrant) = model.revoke(api, grant)
