/*
 * Passes a shown review, a JSON object of fields and an optional ready flag to updateSetupDraft.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.updateSetupDraft

import kotlinx.serialization.json.JsonObject

/**
 * The result is returned as is, and a null ready is forwarded unchanged.
 */
internal suspend fun changeReview(
    api: ChiefApi,
    shown: AgentSetupReview,
    fields: JsonObject,
    ready: Boolean?,
) = api.agentsPlace.updateSetupDraft(shown, fields, ready)
