package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.contract.pre

/** A validated reply source with a bounded author and preview. */
data class SpaceReplySelection(
    val id: String,
    val author: String,
    val preview: String,
) {
    init {
        // Requires an id ChatApi.isId accepts, a non-blank author of at most 320 characters, and a
        // preview of at most 240.
        pre(ChatApi.isId(id) && author.isNotBlank() && author.length <= 320 && preview.length <= 240) {
            "a named exact source and bounded preview"
        }
    }
}
