/*
 * Forwards an author's mute flag to the directory API.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi

internal suspend fun setMuted(api: ChiefApi, authorID: String, muted: Boolean) {
    api.directory.mute(authorID, muted)
}
