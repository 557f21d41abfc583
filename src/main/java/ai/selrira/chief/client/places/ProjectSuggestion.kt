package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A project suggestion from discovery, with the choice sent for it while that is
 * still pending.
 */
class ProjectSuggestion(
    /** Always a valid suggestion key. */
    val id: String,
    /** True for kind `repository`, which always carries a [repository]. */
    val isRepository: Boolean,
    /** The repository path, e.g. "owner/name". */
    val repository: String?,
    val name: String?,
    val why: String?,
    val naming: String,
    val readings: Int,
    val days: Int,
    val firstDay: String?,
    val lastDay: String?,
    /** Members with distinct, non-empty reading keys. */
    val members: List<Member>,
    /** How many members are not listed in [members]. */
    val moreMembers: Int,
    val pending: Pending?,
    val discoverySummary: String?,
) {
    init {
        // The id must pass the same key check that of() applies, so a parsed suggestion always
        // meets this.
        pre(SuggestionKeys.isKey(id)) { "a suggestion, by its id" }
        // of() clamps each count with maxOf(0, ...), so negative JSON counts become 0 rather than
        // breaking this rule.
        pre(readings >= 0 && days >= 0 && moreMembers >= 0) { "counts are not negative" }
    }

    class Member(
        val readingKey: String,
        val day: String?,
        val firstPrompt: String?,
    )

    /** A Track or Add choice sent for this suggestion, kept under its idempotency key. */
    class Pending(
        val choice: SuggestionChoice,
        val project: String?,
        val name: String?,
        val note: String?,
        /** A UUID. */
        val idempotencyKey: String,
        val failure: String?,
    ) {
        init {
            // of() drops DISMISS choices and non-UUID keys before building a Pending, so parsed
            // input always meets this.
            pre(choice != SuggestionChoice.DISMISS && ProjectKeys.isUuid(idempotencyKey)) {
                "a kept Track or Add, under its key"
            }
        }

        val lasting: Boolean
            get() = SuggestionChosen.lasting(failure)
    }

    /**
     * The last non-empty segment of an `owner/repo`; the whole when it has no such
     * segment. `null` off a repository.
     */
    val repositoryName: String?
        get() = repository?.split('/')?.lastOrNull { it.isNotEmpty() } ?: repository

    companion object {
        /**
         * A suggestion read from JSON, or null when the id or kind is missing or invalid,
         * or a repository kind has no repository. Members without a usable, unique
         * reading key are dropped.
         */
        fun of(value: JsonElement): ProjectSuggestion? {
            val id = value["id"].string?.takeIf { SuggestionKeys.isKey(it) } ?: return null
            // Any kind other than these three rejects the whole suggestion, as does a repository
            // kind without a repository below.
            val kind = value["kind"].string
                ?.takeIf { it == "group" || it == "repository" || it == "folder" }
                ?: return null
            val repository = value["repository"].nonBlankString()
            if (kind == "repository" && repository == null) return null
            // Insertion-ordered, and add returns false on a repeat, so only the first member with
            // a given reading key is kept, in source order.
            val seen = LinkedHashSet<String>()
            val members = (value["members"].array ?: emptyList()).mapNotNull { raw ->
                val readingKey = raw["readingKey"].string
                    ?.takeIf { it.isNotEmpty() && it.length <= 620 && seen.add(it) }
                    ?: return@mapNotNull null
                Member(readingKey, raw["day"].nonBlankString(), raw["firstPrompt"].string)
            }
            // A pending entry needs both a non-DISMISS choice and a UUID key; lacking either,
            // pending is null but the suggestion still loads.
            val raw = value["pending"]
            val choice = SuggestionChoice.of(raw["choice"].string)
                ?.takeUnless { it == SuggestionChoice.DISMISS }
            val idempotencyKey = raw["idempotencyKey"].string?.takeIf(ProjectKeys::isUuid)
            return ProjectSuggestion(
                id = id,
                isRepository = kind == "repository",
                repository = repository,
                name = value["name"].nonBlankString(),
                why = value["why"].nonBlankString(),
                naming = value["naming"].nonBlankString() ?: "unnamed",
                readings = maxOf(0, value["readings"].int ?: 0),
                days = maxOf(0, value["days"].int ?: 0),
                firstDay = value["firstDay"].nonBlankString(),
                lastDay = value["lastDay"].nonBlankString(),
                members = members,
                moreMembers = maxOf(0, value["moreMembers"].int ?: 0),
                pending = if (choice == null || idempotencyKey == null) {
                    null
                } else {
                    Pending(
                        choice = choice,
                        project = raw["project"].nonBlankString(),
                        name = raw["name"].nonBlankString(),
                        note = raw["note"].nonBlankString(),
                        idempotencyKey = idempotencyKey,
                        failure = raw["failure"].nonBlankString(),
                    )
                },
                discoverySummary = value["discoverySummary"].nonBlankString(),
            )
        }

        /**
         * Whitespace-only strings count as absent, e.g. "  " gives null.
         */
        private fun JsonElement?.nonBlankString(): String? = string?.takeUnless { it.isBlank() }
    }
}
