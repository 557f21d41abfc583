package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpacesApi
import ai.selrira.chief.contract.post
import kotlin.jvm.internal.Ref

/**
 * Load the space's agent levels and keep them under its id. [got] tells whether they were
 * kept; it stays as it was when the account changed meanwhile. With [quiet] a failure
 * leaves no notice.
 */
internal suspend fun loadSpaceLevels(
    model: SpacesModel,
    api: SpacesApi,
    id: String,
    owner: Int,
    account: String,
    quiet: Boolean,
    got: Ref.BooleanRef,
) {
    // A failed fetch marks the levels as not kept; the notice is set only if the same account is
    // still signed in.
    val levels = try {
        api.agentLevels(id)
    } catch (failure: ChiefError) {
        // A notice from a previous account's request must not show under the current one.
        if (!quiet && model.sameAccount(owner, account)) model.notice = failure.message
        got.element = false
        return
    }
    try {
        // Returning here leaves got as it was, since the levels belong to another account now.
        if (!model.sameAccount(owner, account)) return
        // Adding the pair builds a new map and replaces any levels already kept under this id.
        model.levels = model.levels + (id to levels)
        post(model.levels[id]?.spaceId == id) { "the space's levels are kept" }
        got.element = true
    } catch (failure: ChiefError) {
        if (!quiet && model.sameAccount(owner, account)) model.notice = failure.message
        got.element = false
    }
}
