package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/** What the suggestion engine answers: the suggestions to show and the projects to offer. */
class SuggestionsRead(
    val suggestions: List<ProjectSuggestion>,
    /** Projects with a valid key and a non-blank name, as key to name. */
    val projects: List<Pair<String, String>>,
) {
    companion object {
        fun of(a: JsonElement): SuggestionsRead {
            // A missing suggestions array is unreadable; a missing projects array is just empty.
            val arr = a["suggestions"].array ?: throw ChiefError.unreadable("chief_project_suggestions")
            // Projects with an invalid key or blank name are skipped silently. Repeated keys are
            // all kept.
            val projects = (a["projects"].array ?: emptyList()).mapNotNull { p ->
                val key = p["key"].string?.takeIf { ProjectKeys.isKey(it) } ?: return@mapNotNull null
                val name = p["name"].string?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                key to name
            }
            // Entries ProjectSuggestion.of rejects are dropped, and repeated ids keep the first.
            // That is what makes the check below hold.
            val suggestions = arr.mapNotNull { ProjectSuggestion.of(it) }
                .distinctBy { it.id }
            // Each suggestion appears once.
            post(suggestions.map { it.id }.toSet().size == suggestions.size) { "each suggestion once" }
            return SuggestionsRead(suggestions, projects)
        }
    }
}
