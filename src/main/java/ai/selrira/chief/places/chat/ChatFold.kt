package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.theme.AgentFacts

object ChatFold {
    /**
     * Counts wrapped rows at 80 code points each. A 170 code point segment gives (170+79)/80 = 3
     * rows. Empty segments, including blank lines, still count as one row.
     */
    fun lines(text: String): Int {
        var rows = 0
        for (segment in text.split("\n")) {
            rows += maxOf(1, (segment.codePointCount(0, segment.length) + 79) / 80)
        }
        check(ContractKind.POSTCONDITION, rows >= 1) { "a text takes at least a line" }
        return rows
    }

    /**
     * Folding applies only to long shared agent messages. Chief agents, cloud evidence, run
     * entries, summaries and alerts never fold, and neither does any message during search.
     */
    fun folds(
        message: ThreadMessage,
        speaker: ChatSpeaker,
        selected: String?,
        facts: AgentFacts?,
        searching: Boolean,
    ): Boolean {
        val agent = speaker as? ChatSpeaker.Agent ?: return false
        if (message.role != ThreadMessage.Role.SHARED) return false
        if (agent.chief) return false
        if (facts?.isChief == true) return false
        if (message.evidence.fromCloud) return false
        if (message.runEntry != null) return false
        if (message.runSummary != null) return false
        if (message.operationalAlert != null) return false
        // A message addressed to or mentioning the selected person stays open. The lowercase form
        // is what is compared.
        val target = selected?.lowercase()
        if (target != null) {
            if (target in message.personMentions) return false
            if (message.intendedHumanRecipients?.contains(target) == true) return false
        }
        if (searching) return false
        // Folds only above 12 wrapped rows, so a 12-row message stays open.
        return lines(message.text) > 12
    }

    fun facts(
        spaces: Collection<SpacePeople>,
        participants: List<ChatParticipant>,
    ): Map<String, AgentFacts> {
        val result = HashMap<String, AgentFacts>()
        for (participant in participants) {
            for (agent in participant.agents) {
                result[agent.agentId] = AgentFacts(
                    kind = agent.kind,
                    wake = agent.wake,
                    face = agent.face,
                )
            }
        }
        // Space entries are written after participant entries, so the space facts win when both
        // have the same id.
        for (space in spaces) {
            for (agent in space.agents) {
                val id = agent.id.lowercase()
                result[id] = AgentFacts(
                    kind = agent.kind,
                    wake = agent.wake,
                    face = agent.face,
                )
            }
        }
        // Keys must all be lowercase. Participant agentIds are stored as given, so they must
        // already be lowercase.
        post(result.keys.all { it == it.lowercase() }) { "agents by Core's id, lowercased" }
        return result
    }
}
