package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.text.Normalizer

/** Matches projects to the repository and name suggestions offered for them. */
object ProjectMatch {
    private fun letterOrNumber(code: Int): Boolean =
        Character.isLetter(code) || when (Character.getType(code)) {
            // isLetter leaves out number categories; these add digits, letter numbers and other
            // numbers such as superscripts. Combining marks match neither, so they drop.
            Character.LETTER_NUMBER.toInt(), Character.OTHER_NUMBER.toInt(), Character.DECIMAL_DIGIT_NUMBER.toInt() -> true
            else -> false
        }

    private val SEPARATORS = Regex("""[\\/]""")
    private val WORD_BREAKS = Regex("""[^\p{L}\p{N}_-]+""")
    private val GIT_SUFFIX = Regex("""\.git$""", RegexOption.IGNORE_CASE)

    /**
     * Fold a name to its comparable form — decomposed (NFKD) so an accent matches its plain letter, the
     * marks dropped, the letters and numbers kept, lowercased. So `Café` and `Cafe` are the one name.
     */
    fun nameKey(text: String): String {
        // NFKD splits "é" into "e" plus a mark, so "Café" and "Cafe" share "cafe"; "My-App_2"
        // folds to "myapp2".
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD).lowercase()
        val sb = StringBuilder()
        decomposed.codePoints().filter { letterOrNumber(it) }.forEach { sb.appendCodePoint(it) }
        val kept = sb.toString()
        check(ContractKind.POSTCONDITION, kept.codePoints().allMatch(::letterOrNumber)) { "letters and digits" }
        return kept
    }

    /**
     * The repository part of a repository identity: its last non-blank `/` part, without a `.git` suffix.
     */
    fun repositoryName(repository: String): String {
        pre(repository.isNotBlank()) { "a repository" }
        // A trailing slash leaves a blank last part, which is skipped: "org/app.git/" gives
        // "app.git", then "app".
        val last = repository.split('/').lastOrNull { it.isNotBlank() } ?: repository
        // Keep the suffix when dropping it would leave nothing.
        val name = last.replace(GIT_SUFFIX, "").ifBlank { last }
        check(ContractKind.POSTCONDITION, name.isNotBlank() && repository.contains(name)) { "a part of the identity" }
        return name
    }

    /** 3 the title is the repository's name · 2 a folder part or description word is · 1 one contains the other · 0 none. */
    fun score(p: MemoryProject, repository: String): Int {
        if (repository.isBlank()) return 0
        val repo = nameKey(repositoryName(repository))
        val name = nameKey(p.title)
        // A name of only punctuation folds to empty, which would otherwise equal an empty title.
        if (repo.isEmpty()) return 0

        val exact = repo == name
        if (exact) return 3

        // A project bound to a repository answers only for its own name.
        val weakEnough = p.repositories.isEmpty()
        // A project bound to any repository scores 0 here, never 1 or 2.
        if (!weakEnough) return 0

        val folderPart =
            p.folders.any {
                // Both slash kinds split, so "C:\code\app" and "/src/app/" both end in "app".
                nameKey(it.split(SEPARATORS).lastOrNull { part -> part.isNotBlank() } ?: it) == repo
            }
        // Words split on anything but letters, numbers, "_" and "-", and must fold to at least
        // four characters.
        val wordInDescription = (p.description ?: "")
            .split(WORD_BREAKS)
            .map { nameKey(it) }
            .any { it.length >= 4 && it == repo }
        if (folderPart || wordInDescription) return 2

        // The four-letter floor keeps a short name from matching every project that contains its letters.
        val loose = repo.length >= 4 && name.length >= 4 && (repo.contains(name) || name.contains(repo))
        val result = if (loose) 1 else 0
        check(ContractKind.POSTCONDITION, result == 0 || result == 1) { "a weak match or none" }
        return result
    }

    /** The project this suggestion offers to absorb, if any scores. */
    fun best(s: ProjectSuggestion, projects: List<MemoryProject>): MemoryProject? {
        val name = s.name?.let(::nameKey)
        return projects
            .map { p ->
                val points = when {
                    s.isRepository && s.repository != null -> score(p, s.repository)
                    // A name alone counts only where it is the project's whole title.
                    name != null && name.isNotEmpty() && name == nameKey(p.title) -> 3
                    else -> 0
                }
                p to points
            }
            .filter { (_, points) -> points > 0 }
            .maxByOrNull { (_, points) -> points }
            ?.first
    }

    /**
     * Every offer as a disjoint [projectId → suggestion] map, strongest then most-read winning
     * each contested project or suggestion.
     */
    fun pairs(
        projects: List<MemoryProject>,
        suggestions: List<ProjectSuggestion>,
    ): Map<String, ProjectSuggestion> {
        // Suggestions without a repository never pair here, even when they carry a name.
        val scored = projects.flatMap { p ->
            suggestions.mapNotNull { s ->
                s.repository?.let { r -> Triple(p, s, score(p, r)) }
            }
        }.filter { it.third > 0 }
        // The sort is stable, so full ties keep project order, then suggestion order.
        val byStrength = scored.sortedWith(
            compareByDescending<Triple<MemoryProject, ProjectSuggestion, Int>> { it.third }
                .thenByDescending { it.second.readings },
        )
        val used = mutableSetOf<String>()
        val taken = mutableSetOf<String>()
        return buildMap {
            for ((p, s, _) in byStrength) {
                // This is greedy: a weaker pair is skipped once either side is taken.
                if (p.id in used || s.id in taken) continue
                used += p.id
                taken += s.id
                put(p.id, s)
            }
        }.also {
            post(it.values.map(ProjectSuggestion::id).toSet().size == it.size) {
                "each suggestion with one project at most"
            }
        }
    }

    /**
     * What opens prefilled: the suggestion's name, else its repository's name, else nothing.
     */
    fun prefill(s: ProjectSuggestion): String =
        s.name ?: s.repository?.takeIf { it.isNotBlank() }?.let { repositoryName(it) } ?: ""
}
