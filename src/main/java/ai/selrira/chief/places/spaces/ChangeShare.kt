/*
 * Applies one share change to a space through the API and returns the line to report. Make and
 * AskFirst store the returned link in the model's shareLinks only when sameAccount confirms the
 * connection still belongs to owner, and Make also clears that space's link problem. Stop and
 * Decide leave the model untouched.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Apply a [SpacesModel.ShareChange] to [space]. Link state is only kept when
 * the change still belongs to the current account.
 * Returns the line to report; empty when [quiet].
 */
internal suspend fun changeShare(
    change: SpacesModel.ShareChange,
    api: SpacesApi,
    space: String,
    model: SpacesModel,
    connection: Int,
    owner: String,
    quiet: Boolean,
): String = when (change) {
    SpacesModel.ShareChange.Make -> {
        val shared = api.share(space)
        // The API call has already run, so a change from another account still reaches the engine
        // but leaves this model's links as they were.
        if (model.sameAccount(connection, owner)) {
            // Adding a pair replaces any earlier link for the same space key.
            model.shareLinks = model.shareLinks + (space to shared)
            model.linkProblems = model.linkProblems - space
        }
        if (quiet) "" else "The space's link is live. Whoever opens it comes in; someone new to Chief comes as a guest."
    }
    SpacesModel.ShareChange.Stop -> {
        api.stopShare(space)
        if (quiet) "" else "The link is stopped. Nobody new comes in; everyone who did stays."
    }
    is SpacesModel.ShareChange.AskFirst -> {
        val shared = api.share(space, change.ask)
        if (model.sameAccount(connection, owner)) {
            model.shareLinks = model.shareLinks + (space to shared)
        }
        if (quiet) "" else ""
    }
    is SpacesModel.ShareChange.Decide -> {
        // Only the person's id and the admit flag reach the engine; the name below only shapes the
        // report.
        api.decideShare(change.person.id, space, change.admit)
        val name = change.person.name
        if (quiet) "" else if (change.admit) "$name is in." else "$name isn't let in."
    }
}
