package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** A suggestion choice as the server answered it. An incomplete choice is a state here, not an
 * error: it carries the server's own message and code beside [recordedChoice]. */
class SuggestionChosen(
    val duplicate: Boolean,
    val repository: Boolean?,
    val project: String?,
    val complete: Boolean,
    val incomplete: String?,
    val incompleteCode: String?,
    /** How many entries of the filed list were not filed. */
    val gone: Int,
    /** The server's stated outcome ("applied" | "finished" | "superseded" | "incomplete"); null
     * when absent or not one of these. */
    val outcome: String?,
    /** The choice the server recorded. */
    val recordedChoice: SuggestionChoice?,
    /** The repository the choice names, as the server named it; null when absent, blank or over
     * 200 characters. */
    val repositoryIdentity: String?,
    /** Tallies of the filed list; null when the answer has none. */
    val counts: FiledCounts?,
) {
    /** Superseded by the stated outcome or by the incomplete code. */
    val superseded: Boolean get() = outcome == "superseded" || incompleteCode == "superseded"
    /** Complete and not superseded. */
    val done: Boolean get() = complete && !superseded
    /** The server's outcome says the onboarding already finished. */
    val finishedEarlier: Boolean get() = outcome == "finished"

    companion object {
        /** The application codes that fail permanently; repeating the same request can only say
         * the same. */
        fun lasting(code: String?): Boolean = code == "invalid_input" || code == "not_found"

        /**
         * Only two things make the whole answer unreadable: it is neither recorded nor a
         * duplicate, or `complete` is missing. Every other field that is missing or malformed
         * becomes null or zero.
         */
        fun of(a: JsonElement): SuggestionChosen {
            // An answer that is neither recorded nor a duplicate cannot be read.
            if (a["recorded"].bool != true && a["duplicate"].bool != true) {
                throw ChiefError.unreadable("chief_project_suggestion_choose")
            }
            // `complete` is the one required field; an absent or non-boolean value throws instead
            // of defaulting.
            val complete = a["complete"].bool ?: throw ChiefError.unreadable("chief_project_suggestion_choose")
            // Null when `kind` is absent, false for any kind other than "repository".
            val repository = a["choice"]["kind"].string?.let { it == "repository" }
            // A project that fails ProjectKeys.isKey is dropped to null rather than rejected.
            val p = a["choice"]["project"].string?.takeIf { ProjectKeys.isKey(it) }
            val incomplete = a["incomplete"]["message"].string?.takeIf { it.isNotBlank() }
            val incompleteCode = a["incomplete"]["code"].string?.takeIf { it.isNotBlank() }
            // Only the known outcomes are kept.
            val outcome = a["outcome"].string
                ?.takeIf { it == "applied" || it == "finished" || it == "superseded" || it == "incomplete" }
            val recordedChoice = SuggestionChoice.of(a["choice"]["choice"].string)
            val repositoryIdentity = a["choice"]["repository"].string
                ?.takeIf { it.isNotBlank() && it.length <= 200 }
            // No filed list, no tallies; otherwise what was not filed splits into kept, stepped
            // and the rest.
            val applied = a["applied"]
            val filed = applied["filed"].array
            // Only entries with `filed` exactly false count; entries lacking `filed` count as
            // neither filed nor not filed. No list gives 0.
            val notFiled = (filed ?: emptyList()).count { it["filed"].bool == false }
            val counts = if (filed != null) {
                val kept = filed.count { it["filed"].bool == false && it["why"].string == "kept_filed_by_you" }
                val stepped = filed.count { it["filed"].bool == false && it["why"].string == "filed_since" }
                // `kept` and `stepped` are subsets of `notFiled`, so `gone` is never negative.
                // Example: 3 not filed, 1 kept, 1 stepped gives gone = 1.
                FiledCounts(
                    filed = filed.count { it["filed"].bool == true },
                    yours = kept,
                    since = stepped,
                    // Whatever was not filed for any other reason.
                    gone = notFiled - kept - stepped,
                )
            } else null
            // The top-level `gone` is every entry not filed, kept and stepped included, unlike
            // `counts.gone`.
            return SuggestionChosen(
                duplicate = a["duplicate"].bool == true,
                repository = repository,
                project = p,
                complete = complete,
                incomplete = incomplete,
                incompleteCode = incompleteCode,
                gone = notFiled,
                outcome = outcome,
                recordedChoice = recordedChoice,
                repositoryIdentity = repositoryIdentity,
                counts = counts,
            )
        }
    }
}
