package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefStatus

/**
 * The words the Agents tab's cards and rows settle, read straight off
 * the same fetched view the rows were painted from.
 */
object AgentsCards {

    /** Running jobs, plus every system agent that says it's joined.
     * Paused rows don't count: they're kept around, not running.
     *
     * Postcondition: the result is not negative and no bigger than the
     * rows it was summed from.
     */
    fun active(jobs: List<AgentRowView>, systemAgents: List<SystemAgent>): Int {
        // For example, three jobs with one paused, plus two system agents of which one is joined
        // and not paused, give 2 + 1 = 3.
        val result = jobs.filterNot { it.paused }.size +
            systemAgents.count { it.joined && !it.paused }
        // This holds because each term counts part of its own list, and two empty lists give 0.
        check(ContractKind.POSTCONDITION, result >= 0 && result <= jobs.size + systemAgents.size) {
            "a count of the rows"
        }
        return result
    }

    /**
     * Lights the dot when anything waits in attention, or when any job
     * or app row reads as waiting on you; otherwise not.
     */
    fun waitsOnYou(o: AgentsOverview): Boolean =
        o.attention.isNotEmpty() ||
            (o.jobs + o.apps).any {
                ChiefStatus.of(it.status.words) == ChiefStatus.WAITING_ON_YOU
            }

    /**
     * The connections card's line for a computer. Paused shows the
     * reason when it's meant to be shown, offline says what last moved
     * and when — and says nothing at all when it doesn't know, rather
     * than inventing a sentence. Any other state shows the title line.
     *
     * `answersHere` is a fact the caller passes in rather than a test
     * run on the fetched view.
     */
    fun computerLine(computer: ComputerView, status: ChiefStatus, answersHere: Boolean): String? {
        // Only these three states may reach here; any other breaks the contract before a line is
        // built.
        pre(status == ChiefStatus.ONLINE || status == ChiefStatus.PAUSED || status == ChiefStatus.OFFLINE) {
            "a computer's status"
        }
        return when {
            // This branch comes first, so a computer that answers here shows this line even when
            // it's paused or offline.
            answersHere -> "Your Chief answers from here"
            // A paused computer with no reason, or with one not meant to be shown, gets null
            // rather than its title line.
            status == ChiefStatus.PAUSED -> computer.reason?.takeIf { it.shown }?.words
            // Each phrase stands on its own, joined into one line.
            // Unknown phrases simply don't join, and when none are
            // known there's no line at all.
            status == ChiefStatus.OFFLINE -> listOfNotNull(
                computer.status.words.takeIf { ChiefStatus.of(it) == null },
                computer.lastUse.words.takeIf { computer.lastSeenAt != null },
            ).joinToString(" · ").takeIf { it.isNotEmpty() }
            else -> computer.titleLine
        }
    }

    /**
     * The Computers list's line for a computer —
     * [ComputerView.workSummary] when it's online and has one, else
     * the [computerLine] phrases.
     */
    fun computerListLine(computer: ComputerView, status: ChiefStatus, answersHere: Boolean): String? =
        computer.workSummary?.takeIf { status == ChiefStatus.ONLINE } ?: computerLine(computer, status, answersHere)
}
