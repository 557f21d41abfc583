package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentActivity
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefStatus
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * The words of an agent's page. Each one checks its own result against its contract.
 */
object AgentPageWords {

    @JvmField
    val FAILURES = setOf("failed", "launch_failed", "launch_refused")

    @JvmField
    val AGENT_STATUSES =
        setOf(
            ChiefStatus.WORKING,
            ChiefStatus.WAITING_ON_YOU,
            ChiefStatus.QUIET,
            ChiefStatus.PAUSED,
            ChiefStatus.FAILED,
        )

    /** What an agent can reach, from how many connections it holds; null means all of them. */
    fun reach(integer: Int?): String =
        when (integer) {
            // Null means no limit was set on connections.
            null -> "All your Chief can use, under your sign-in"
            0 -> "Your memory, and none of your connections"
            else -> "Your memory and $integer of your connections"
        }

    /** The sentence after an agent is removed, or an app disconnected. */
    fun removed(name: String, disconnected: Boolean): String {
        pre(name.isNotEmpty()) { "an agent, by name" }
        return (if (disconnected) "Disconnected " else "Removed ") + name
    }

    /** "4 today · last …": how many runs started today, and when the last one started. Requires runs. */
    fun recent(runs: List<AgentRun>, now: Instant = Instant.now()): String {
        pre(runs.isNotEmpty()) { "some runs" }
        val day = ZoneId.systemDefault()
        // Days are compared in the system time zone. Runs without a start time are never counted,
        // so the count can be zero.
        val today = runs.count { it.startedAt?.atZone(day)?.toLocalDate() == now.atZone(day).toLocalDate() }
        // Runs without a start time are skipped. When none has one, the line is just "N today".
        val lastGone = runs.mapNotNull { it.startedAt }.maxOrNull()
        val parts = listOfNotNull("$today today", lastGone?.let { "last ${AgentsWords.ago(it, now)}" })
        return parts.joinToString(" · ")
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" } }
    }

    /**
     * A run's title from its own fields: its summary, else its state in words, with its number in
     * front when it has one.
     */
    fun runTitle(run: AgentRun): String {
        val words = run.summary
            ?: when {
                run.isLive -> "Working now"
                run.waitsForMachine -> "Waiting for a computer"
                else -> AgentsWords.outcome(run).first
            }
        return (run.seq?.let { "#$it $words" } ?: words)
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a title" } }
    }

    /** Short gap: "37 min", "2 h", "3 d", "4 wk". */
    fun short(from: Instant, now: Instant = Instant.now()): String {
        // Start times after now clamp to zero, so they read "1 min". For example, 59 s gives "1
        // min", 7,199 s gives "1 h", and 20 days (1,728,000 s) gives "2 wk".
        val secs = maxOf(0L, Duration.between(from, now).seconds)
        val s = when {
            secs < 3_600L -> "${(secs / 60).coerceAtLeast(1)} min"   // never "0 min"
            secs < 86_400L -> "${secs / 3_600} h"
            secs < 1_209_600L -> "${secs / 86_400} d"   // under two weeks, by days
            else -> "${secs / 604_800} wk"
        }
        return s
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a short span" } }
    }

    /** How long ago something was last used, in words rather than a date. */
    fun used(at: Instant, now: Instant = Instant.now()): String =
        if (Duration.between(at, now).seconds < 60L) "used just now"
        else "used ${short(at, now)} ago"

    /**
     * What an agent's row says underneath: why it failed, where it runs, or when a connected app
     * was last used.
     */
    fun line(
        row: AgentRow,
        page: AgentPageModel,
        model: AgentsModel,
        run: AgentRun?,
        connected: Boolean,
        status: ChiefStatus?,
        now: Instant = Instant.now(),
    ): String {
        val agent = row.agent
        // A failed agent says why first, in the broker's own words.
        val said = page.detail?.statusWhy ?: row.detail.ifBlank { null }
        // A failed agent with a reason shows only that reason. A blank row detail counts as no
        // reason.
        if (status == ChiefStatus.FAILED && said != null) return said
        val machine = when {
            // A standing agent prefers the fleet machine's title, then its recorded name, then the
            // current run's machine. Other kinds never look at the run.
            agent.agentKind == AgentKind.STANDING ->
                (agent.deviceId?.let { model.machine(it)?.title } ?: agent.machineName ?: run?.machine)
            else -> agent.machineName ?: model.machineName(agent.deviceId)
        }

        val text = when {
            // A connected app takes this line even when a machine is known.
            connected -> "An app you connected \u00b7 ${AgentsPlaceApi.time(agent.row?.lastUse?.at)?.let { used(it, now) } ?: "not used yet"}"
            machine != null -> {
                // The page detail's lead is preferred over the run's.
                val lead = page.detail?.leadParts?.first ?: run?.lead
                val brain = AgentPageWords.harness(lead)
                "Yours \u00b7 ${if (brain != null) "$brain on $machine" else "works on $machine"}"
            }
            else -> "Yours \u00b7 runs on a computer of yours"
        }
        return text
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "one line" } }
    }

    /** The harness a lead names, in AgentsWords' words; null when it names none. */
    fun harness(run: String?): String? {
        // The key is the text after the first '=' and before the first ':' and '@', trimmed.
        // "a=b:c@d" gives "b". With no '=' the whole lead is used.
        val key = run?.substringAfter('=')?.substringBefore(':')?.substringBefore('@')?.trim()
        return if (key.isNullOrEmpty()) null else AgentsWords.harnessName(key)
    }

    /** A standing agent's schedule and where it runs. */
    fun standingLine(row: AgentRow, page: AgentPageModel, model: AgentsModel): String {
        pre(row.agent.agentKind == AgentKind.STANDING) { "a standing agent's line" }
        val whenDues = ScheduleWords.short(page.detail)
        val whereIt = runsOn(row, page, model) ?: "A computer of yours"
        return "$whenDues \u00b7 $whereIt"
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "one line" } }
    }

    /**
     * An app is a harness agent with neither a device nor a machine name.
     */
    fun isApp(agent: AgentSummary): Boolean =
        agent.agentKind == AgentKind.HARNESS && agent.deviceId == null &&
            agent.machineName == null

    /**
     * The dot an agent shows, decided from what it's actually doing. Null for an agent that isn't
     * live, and when [shown], for anything but paused or failed.
     */
    fun badge(row: AgentRow, run: AgentRun?, shown: Boolean, failedRun: AgentRun?): ChiefStatus? {
        if (!row.agent.isLive) return null
        // Waiting is matched by type and Held by equality; both mean the agent waits on you.
        val status = when (row.status) {
            is AgentStatus.Waiting, AgentStatus.Held -> ChiefStatus.WAITING_ON_YOU
            else -> when {
                row.status == AgentStatus.Running -> ChiefStatus.WORKING
                row.status == AgentStatus.Paused -> ChiefStatus.PAUSED
                row.status == AgentStatus.Failed -> ChiefStatus.FAILED
                else -> ChiefStatus.QUIET
            }
        }
        // Anything waiting on you outranks the row, unless the agent is paused.
        val matter = if (row.waiting.isNotEmpty() && status != ChiefStatus.PAUSED) ChiefStatus.WAITING_ON_YOU else status
        // Only a QUIET status is raised. A live current run makes it WORKING; otherwise a given
        // failed run makes it FAILED.
        val t = if ((matter == ChiefStatus.QUIET) && run?.isLive == true) ChiefStatus.WORKING
        else if ((matter == ChiefStatus.QUIET) && failedRun != null) ChiefStatus.FAILED
        else matter
        // When shown, only PAUSED and FAILED are kept; every other status gives null.
        val chief = if (shown && t !in listOf(ChiefStatus.PAUSED, ChiefStatus.FAILED)) null else t
        return chief.also { post(it == null || it in AGENT_STATUSES) { "an agent's status from the set" } }
    }

    /** The latest recent run, when nothing is running and that run closed in failure. */
    fun lastFailed(page: AgentPageModel, run: AgentRun?): AgentRun? {
        // While a run is going, no earlier failure is reported.
        if (run != null) return null
        // The first recent run is taken as the latest.
        val last = page.detail?.recentRuns?.firstOrNull() ?: return null
        // closedReason wins over state. When both are null the run is not counted as failed.
        val failed = last.takeIf { !it.isOpen && (it.closedReason ?: it.state) in FAILURES }
        post(failed == null || !failed.isOpen) { "a closed run" }
        return failed
    }

    fun computerBadge(machine: FleetMachine): ChiefStatus =
        if (machine.isPaused) ChiefStatus.PAUSED
        else if (machine.isOnline) ChiefStatus.ONLINE
        else ChiefStatus.OFFLINE

    /** "harness (machine)" when both are known, else whichever is. */
    fun runsWith(harness: String?, machine: String?): String? =
        if (harness != null && machine != null) "$harness ($machine)" else harness ?: machine

    /** Time words for a moment, from AgentsWords. */
    fun clock(at: Instant, now: Instant = Instant.now()): String =
        AgentsWords.time(at, now)

    /** Who can ask the agent, and whether it's paused here. */
    fun askers(space: AgentSpace): String {
        return when {
            // Zero or fewer people also read as only you.
            space.people <= 1 -> "Only you can ask it"
            else -> "${space.people} people can ask it"
        }
            .plus(when { space.paused == true -> " \u00b7 paused here"; else -> "" })
            .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a line" } }
    }

    fun people(space: AgentSpace): String =
        if (space.people <= 1) "Just you" else "${space.people} people"

    fun faceWords(name: String): String {
        val s = "One emoji for $name, in place of its initials, wherever it speaks."
        check(ContractKind.POSTCONDITION, s.contains(name)) { "names the agent" }
        return s
    }

    /** The level's name followed by \u203a, or just \u203a. */
    fun level(space: AgentSpace): String {
        val s = space.level?.name?.let { "$it \u203a" } ?: "\u203a"
        check(ContractKind.POSTCONDITION, s.endsWith("\u203a")) { "a value with \u203a" }
        return s
    }

    /** Folds runs of events that read the same into one, with how many there were. */
    fun fold(events: List<AgentActivity>): List<Pair<AgentActivity, Int>> {
        val folded = ArrayList<Pair<AgentActivity, Int>>()
        for (event in events) {
            val last = folded.lastOrNull()
            // This compares the rendered words, not the events, and only neighbours fold. A,A,B,A
            // gives (A,2),(B,1),(A,1), keeping the first event of each run.
            if (last != null && AgentsWords.activity(last.first) == AgentsWords.activity(event)) {
                folded[folded.size - 1] = last.first to last.second + 1
                continue
            }
            folded.add(event to 1)
        }
        val result = folded.toList()
        // The counts add up to the input size, so an empty list gives an empty result.
        check(ContractKind.POSTCONDITION, result.sumOf { it.second } == events.size) { "every event once" }
        return result
    }

    /** A title and a line for which connections an agent may use. */
    fun limit(count: Int?, held: Boolean, kind: AgentKind?): Pair<String, String> {
        // A harness agent without a hold has no connections, whatever the count. A hold with a
        // null count falls through to "All".
        val pair = if (!held && kind == AgentKind.HARNESS) {
            "No connections" to "It has no grant at the edge"
        } else if (held && count != null) {
            if (count == 0) "No connections" to "You held it to none"
            else "$count of your connections" to "As you chose"
        } else {
            "All your connections" to "Including ones you add later"
        }
        check(ContractKind.POSTCONDITION, pair.first.isNotEmpty() && pair.second.isNotEmpty()) { "a title and a line" }
        return pair
    }

    /** How a run ended: its status, how long ago, and a line. */
    fun runEnd(run: AgentRun, now: Instant = Instant.now()): RunEnd {
        // The end time is preferred, then the start time. Both may be missing, leaving no time.
        val when_ = run.endedAt?.let { short(it, now) } ?: run.startedAt?.let { short(it, now) }
        // Live and waiting for a computer are checked before any closing reason. Failures and
        // stops carry no time.
        return when {
            run.isLive -> RunEnd(ChiefStatus.WORKING, null, run.machine?.let { "On $it" })
            run.waitsForMachine -> RunEnd(null, null, "Waiting for a computer")
            else -> when (run.closedReason ?: run.state ?: "") {
                "completed" -> RunEnd(null, when_, "Done")
                "superseded" -> RunEnd(null, when_, "Handed on")
                "failed" -> RunEnd(ChiefStatus.FAILED, null, "It failed")
                "launch_failed" -> RunEnd(ChiefStatus.FAILED, null, "It couldn't start")
                "launch_refused" -> RunEnd(ChiefStatus.FAILED, null, "Its computer turned it down")
                "cancelled" -> RunEnd(ChiefStatus.STOPPED, null, null)
                "waiting_on_owner" -> RunEnd(ChiefStatus.WAITING_ON_YOU, null, "It needs you")
                else -> RunEnd(null, when_, "Ended")
            }
        }
    }
}
