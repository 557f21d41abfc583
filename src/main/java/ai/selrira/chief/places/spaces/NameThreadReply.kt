package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/**
 * Name the thread rooted at [discussion]. The reply leads with the name the space keeps.
 */
internal suspend fun nameThreadReply(
    api: SpacesApi,
    space: String,
    discussion: String,
    subject: String,
): String {
    val named = api.nameThread(space, discussion, subject)
    // Shows the title the server returns, which need not match subject as typed.
    return "Named # ${named.title}."
}
