package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceKnownFolder
import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.client.places.SpaceSandboxLimits
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

internal object LevelChoiceWords {

    /** The subtitle for picking saved folders on [computer]. [computer] must not be empty. */
    fun foldersSub(computer: String): String {
        pre(computer.isNotEmpty()) { "a computer, by name" }
        return "Pick saved folders on $computer · asks Face ID / Fingerprint"
    }

    /** The title for the folders on [computer]. [computer] must not be empty. */
    fun foldersOn(computer: String): String {
        pre(computer.isNotEmpty()) { "a computer, by name" }
        return "Folders on $computer"
    }

    /** The device-folders banner line. NOT empty. */
    fun pickFrom(computer: String): String = "Pick from folders already set up on $computer (no typing paths):"

    /** The device-folders banner when there are none. NOT empty. */
    fun noneOn(computer: String): String = "No folders are set up on $computer yet."

    /** The sandbox banner wording from [limits]. NOT empty. */
    fun defaults(limits: SpaceSandboxLimits): String =
        "Sandbox defaults apply automatically (${limits.cpus} CPUs, " +
            "${SpaceLevelWords.number(limits.memoryGb)} GB, ${limits.minutes} min)"

    /** Says that [agent]'s level is the same in every space. [agent] must not be empty. */
    fun sameEverywhere(agent: String): String {
        pre(agent.isNotEmpty()) { "an agent, by name" }
        return "$agent's level is the same in every space it's in."
    }

    fun systemFullTitle(agent: String): String {
        pre(agent.isNotEmpty()) { "an agent, by name" }
        return "Full computer for $agent"
    }

    fun raisedTo(level: String): String = "Raised to $level"

    fun allowedOn(level: String, computer: String): String = "Allowed $level on $computer"

    /**
     * True when no offer other than "here" is available, including when there are no offers.
     */
    fun staysHere(agent: SpaceAgentChoice): Boolean =
        agent.offers.none { it.level != "here" && it.available }

    /**
     * The "why we're asking" of the first unavailable offer, split into the sentence
     * and its link. A trailing ": <url or path>" becomes the link and the sentence
     * ends in a full stop. null link → no link; null when no offer gives a reason.
     */
    fun why(agent: SpaceAgentChoice): Pair<String, String?>? {
        // Only unavailable offers with a non-blank reason count; reasons on available offers are
        // skipped.
        val raw = agent.offers.firstOrNull { !it.available && !it.why.isNullOrBlank() }?.why
            ?: return null
        val text = raw.trim()
        // The link must be one whitespace-free token, starting with http(s):// or "/", that runs
        // to the end. The lazy sentence group stops at the first colon, other than the one in a
        // scheme's "://", that such a token follows.
        val match = Regex("""^(.*?):(?!//)\s*((?:https?://|/)\S+)$""").find(text)
            ?: return text to null
        // Trailing dots and spaces are dropped before one full stop is added, so "Ask first. : /a"
        // gives "Ask first." and "/a".
        return "${match.groupValues[1].trimEnd('.', ' ')}." to match.groupValues[2]
    }

    fun computerOf(agent: SpaceAgentChoice, levels: SpaceAgentLevels, preferredId: String?): SpaceLevelComputer? =
        if (!agent.pickComputer) levels.computers.firstOrNull {
            it.label.equals(agent.computer, ignoreCase = true)
        } else levels.computers.firstOrNull { it.id == preferredId }
            ?: levels.computers.firstOrNull { it.online } ?: levels.computers.firstOrNull()

    /** The label of the computer [agent] runs on, else the agent's own computer name, else "your computer". */
    fun computerName(agent: SpaceAgentChoice, levels: SpaceAgentLevels): String {
        // A null preferred id sends picking agents to the first online computer.
        val result = computerOf(agent, levels, null)?.label ?: agent.computer ?: "your computer"
        check(ContractKind.POSTCONDITION, result.isNotEmpty()) { "a name" }
        return result
    }

    /**
     * An absolute path of at most 1000 characters, trailing slashes dropped, becomes a
     * folder labelled by its last segment. Empty, relative and longer paths are not
     * accepted. Null = not a path.
     */
    fun typed(path: String): SpaceKnownFolder? {
        // Trimming "/" alone leaves nothing, so the root keeps its trimmed form.
        val cleaned = path.trim().trimEnd('/').ifEmpty { path.trim() }
        if (!cleaned.startsWith("/") || cleaned.length > 1000) return null
        // "/home/me/" gives name "me"; the root is named "/".
        val name = cleaned.substringAfterLast('/').ifEmpty { cleaned }
        return SpaceKnownFolder(name, cleaned, cleaned)
    }
}
