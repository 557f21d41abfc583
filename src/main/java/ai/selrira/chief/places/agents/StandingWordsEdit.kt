package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRule
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * An edit to standing words, read against the rules standing under it.
 *
 * The owner's rules are matched by their exact text: a paragraph no shown rule carries word for
 * word is added, and an owner rule whose exact text is gone from the edit is revoked. The agents'
 * notes are carried along after the edited paragraphs.
 *
 * Postconditions: a rule can't be added and revoked in one save, and an agent's note is neither
 * revoked nor added.
 */
class StandingWordsEdit(edited: String, shown: List<AgentRule>) {
    /** New rules: the paragraphs no standing rule carries word for word. */
    private val adds: List<String>

    /** Owner rules gone from [edited]: the save revokes them as rules. */
    private val revokes: List<String>

    /**
     * Agents' notes that span more than one paragraph: each would be read as several rules, so
     * the save declines to run while one stands.
     */
    val splits: List<AgentRule>

    /** What the save sends as this draft's body, paragraphs separated as rules. */
    val text: String

    init {
        val edits = AgentPageModel.paragraphs(edited)
        val notes = shown.filterNot { it.byOwner }
        // This holds agents' notes too, so a paragraph that repeats a note word for word is not
        // added.
        val carried = shown.map { it.text }.toSet()

        adds = edits.filterNot(carried::contains)
        // Matching is by exact text, so rewording an owner rule both revokes the old text and adds
        // the new.
        revokes = shown.filter { it.byOwner }.map { it.text }.filterNot(edits::contains)
        // A note counts as split when paragraphs() does not give it back as its one and only
        // paragraph.
        splits = shown
            .filterNot { it.byOwner }
            .filter { AgentPageModel.paragraphs(it.text) != listOf(it.text) }
        // The agents' notes stand after the edited paragraphs, unless the edit already holds them.
        text = (edits + notes.map { it.text }.filterNot(edits::contains)).joinToString("\n\n")

        // adds holds no shown text, and revokes holds only shown texts, so the two never meet.
        post(adds.none(revokes::contains)) {
            "nothing is both added and revoked"
        }
        // A note's text is in carried, so it is never added, and revokes reads owner rules only.
        post(notes.all { it.text !in revokes && it.text !in adds }) {
            "agents' notes are neither revoked nor added"
        }
    }

    companion object {
        /** Why the standing words can't be saved while this agent's note holds a blank line. */
        fun splitWords(note: AgentRule): String {
            // Owner rules never split as notes do, so only an agent's note gets these words.
            pre(!note.byOwner) { "a note from an agent" }
            // A note with no author is named "an agent".
            return "A note from ${note.author ?: "an agent"} holds a blank line, and Chief would " +
                "save it as separate rules in your words, so your standing words can't be saved " +
                "here while it stands. The note stays as it is."
        }
    }
}
