package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import java.util.Locale

/**
 * An agent's mark: the device Chief's Halo, the agent icon as a fallback, or a non-Chief agent's own
 * face, made from its name on a ground hashed from its id. Both are stable per agent so the same
 * agent reads the same across the app.
 */
sealed class AgentMark {
    object Halo : AgentMark()
    class Icon(val icon: ChiefIcon) : AgentMark()
    // The agent's own face, made from its name; its id keeps the same agent on the same ground.
    // `face` is the agent's self-set symbol, if any.
    class Own(
        val id: String?,
        val name: String,
        val face: String? = null,
    ) : AgentMark() {
        init {
            pre(name.isNotBlank()) { "an agent's mark is made from its name" }
            // Callers must pass an id that is already lowercased, so one agent hashes to the same
            // ground whatever case its id arrives in. `of` lowercases it first.
            pre(id == null || id == id.lowercase(Locale.ROOT)) { "an agent's id is lowercased" }
        }
    }

    companion object {
        /// The mark for an author: the Chief when [isChief], the agent icon when there is no label,
        /// otherwise the author's own face.
        fun of(isChief: Boolean, agentId: String?, authorLabel: String?, face: String? = null): AgentMark = when {
            // The Chief gets the Halo even when it has a label.
            isChief -> Halo
            // Own requires a non-blank name, so a blank label falls back to the icon. The face
            // goes through AgentMarks.face and becomes null if rejected.
            authorLabel.isNullOrBlank() -> Icon(ChiefIcon.AGENT)
            else -> Own(id = agentId?.lowercase(Locale.ROOT), name = authorLabel.trim(), face = AgentMarks.face(face))
        }

        /// The Chief when [isChief], otherwise the agent icon.
        fun of(isChief: Boolean): AgentMark = if (isChief) Halo else Icon(ChiefIcon.AGENT)
    }
}
