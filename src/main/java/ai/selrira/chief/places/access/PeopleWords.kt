package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.spaces.SpaceLevelWords

/**
 * People's access, in the owner's words.
 *
 * Level sentences fall back to the shared level words ([SpaceLevelWords]) for any level without
 * a sentence of its own here.
 */
object PeopleWords {

    /** How much a person starts with, in the order it's shown. */
    val EVERYDAY: List<String> = listOf("off", "here", "memory")

    /** A level's plain name. */
    fun levelName(level: String): String {
        // Every known id not named below reads as "Full computer", so a new level id needs its own
        // branch here.
        pre(level in AgentLevel.IDS) { "a known level" }
        return when (level) {
            "off" -> "Off"
            "here" -> "Here"
            "memory" -> "Memory"
            "folders" -> "Folders"
            else -> "Full computer"
        }
    }

    fun notOn(first: String) = "$first hasn't turned theirs on"

    /** Lists what is shared between the two people, in the given order. */
    fun youShare(spaces: List<String>): String {
        // An empty list would read "You share " with nothing after it.
        pre(spaces.isNotEmpty()) { "a space they share" }
        return "You share ${spaces.joinToString(", ")}"
    }

    fun whatTheyCan(first: String) = "What $first can ask your Chief to do"
    fun inSpace(space: String) = "In $space"
    fun sameForEveryone(space: String) = "The same for everyone in $space."
    fun whatYouCan(first: String) = "What you can ask $first's Chief to do"

    fun onlyThey(first: String): String =
        "$first hasn't let their Chief answer you anywhere. Only $first can change that."

    fun askMatch(first: String) = "Ask $first to match"
    fun alsoLet(first: String) = "Also let $first's requests use"

    fun levelSentence(level: String, first: String, space: String, words: String): String {
        pre(level in AgentLevel.IDS && first.isNotBlank() && space.isNotBlank()) {
            "a level, someone and a space"
        }
        // The given words are used only for levels past "memory"; these three always use the fixed
        // sentences.
        val sentence = when (level) {
            "off" -> "Your Chief doesn't answer $first in $space."
            "here" ->
                "Your Chief answers $first using only what's been said and shared in $space."
            "memory" ->
                "Your Chief answers $first in $space and can also use what you share with it " +
                "from memory. It asks you before using anything private."
            // Any other level: the given words, or the level's shared words (or name) if blank.
            else -> words.ifBlank { SpaceLevelWords.WORDS[level] ?: levelName(level) }
        }
        // This holds because levelName never returns blank, so even a blank words with no shared
        // words still ends in a sentence.
        check(ContractKind.POSTCONDITION, sentence.isNotBlank()) { "a sentence" }
        return sentence
    }

    /** The map's footer: just how many spaces. */
    fun where(spaces: List<*>): String = when (spaces.size) {
        0 -> "Nowhere"
        // One space is named rather than counted; three read as "In 3 spaces".
        1 -> "In ${spaces.first()}"
        else -> "In ${spaces.size} spaces"
    }
}
