/*
 * Turns one answer element into Chief's caption, invite flag and suggestion list. A missing
 * suggestions array or an empty caption throws the same unreadable error, while rows that fail
 * `CollaboratorSuggestion.of` are simply dropped, and a missing invites value reads as false.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/// Chief's suggested collaborators and his caption for them. A suggestion that does not read is
/// not kept, and each key is kept once.
class CollaboratorsRead(
    val suggestions: List<CollaboratorSuggestion>,
    val invites: Boolean,
    val caption: String,
) {
    companion object {
        fun of(answer: JsonElement): CollaboratorsRead {
            val rows =
                get(answer, "suggestions").array
                    ?: throw ChiefError.unreadable("chief_collaborator_suggestions")
            val caption =
                get(answer, "caption").string?.takeIf { it.isNotEmpty() }
                    ?: throw ChiefError.unreadable("chief_collaborator_suggestions")
            // `add` returns false for a key already seen, so the filter keeps only the first row
            // with each key; rows keyed a, b, a come out as a, b, which the postcondition below
            // then confirms.
            val kept = mutableSetOf<String>()
            val suggestions =
                rows.mapNotNull { CollaboratorSuggestion.of(it) }
                    .filter { kept.add(it.key) }
            val read =
                CollaboratorsRead(
                    suggestions = suggestions,
                    invites = get(answer, "invites").bool ?: false,
                    caption = caption,
                )
            // Each key at most once.
            post(read.suggestions.map { it.key }.toSet().size == read.suggestions.size) {
                "each suggestion once"
            }
            return read
        }
    }
}
