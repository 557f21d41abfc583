package ai.selrira.chief.places.agents

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.AgentRunOccurrence
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Owner-readable wording for an agent run and the occurrences that woke or answered it.
 */
object RunWords {

    /**
     * How a run ended, from its close reason and, for completed runs, its summary. A run closed
     * for a reason this function does not know says "Ended".
     */
    fun ended(run: AgentRun): String {
        // A missing close reason reads as "Ended", the same as an unknown one. "completed" and
        // "waiting_on_owner" both defer to the summary, so an unknown or absent summary reads
        // "Done". Wording differs from status(): "launch_refused" here is "Didn't start", there
        // "Failed to start".
        val word = when (run.closedReason) {
            null -> "Ended"
            "completed", "waiting_on_owner" -> when (run.summary) {
                "blocked" -> "Blocked"
                "partial" -> "Partly done"
                "failed" -> "Done, reporting a failure"
                else -> "Done"
            }
            "superseded" -> "Taken over by another run"
            "failed" -> "Failed"
            "launch_failed" -> "Failed"
            "launch_refused" -> "Didn't start"
            "cancelled" -> "Stopped"
            else -> "Ended"
        }
        check(ContractKind.POSTCONDITION, word.isNotEmpty()) { "words" }
        return word
    }

    /**
     * Start and wait facts as owner-readable lines. The start error text is bounded, not
     * rephrased.
     */
    fun observed(detail: AgentRunDetail): List<String> {
        val run = detail.run
        // The state line is always added first, so the list can never be empty and the
        // postcondition below always holds.
        val out = mutableListOf("state: ${run.state ?: "unknown"}")
        detail.startReceipt?.let { receipt ->
            val status = receipt.get("status")?.string
                ?: receipt.get("state")?.string
            status?.let { out += "start: $it" }
            val error = receipt.get("error")
            // The error may be a plain string or an object with a message. The string form wins.
            val message = error?.string
                ?: error?.get("message")?.string
            // Only the first 300 characters of the start error are kept, unrephrased.
            message?.let { out += "start failed: ${it.take(300)}" }
        }
        run.closedReason?.let { out += "closed: ${it.replace('_', ' ')}" }
        val waitFacts = run.waitFacts
        if (waitFacts != null) {
            waitFacts.get("consultation")?.get("reason")?.string?.let {
                out += "placement declined: $it"
            }
            waitFacts.get("concurrency")?.let { facts ->
                if (facts.obj != null) {
                    val account = facts.get("account")?.string.orEmpty()
                    val live = facts.get("live")?.int ?: 0
                    val cap = facts.get("cap")?.int ?: 0
                    out += "account $account busy: $live of $cap live"
                }
            }
            AgentsPlaceApi.time(waitFacts.get("noDeviceOnlineSince")?.string)?.let {
                out += "no machine online since ${AgentsWords.time(it)}"
            }
            // Only the first waiting source is described. Without a name it adds no line.
            val waitingSource = waitFacts.get("waitingForSource")?.array?.firstOrNull()
            val sourceName = waitingSource?.get("name")?.string
            if (waitingSource != null && sourceName != null) {
                val holders = mutableListOf<String>()
                // The home counts as offline unless "online" is exactly true, so a missing flag
                // also reads as offline.
                if (waitingSource.get("home")?.get("online")?.bool != true) {
                    val homeMachine = waitingSource.get("home")?.get("machine")?.string
                    holders += "its home, ${homeMachine ?: "its home computer"}, offline"
                }
                val behind = waitingSource.get("behind")?.array.orEmpty()
                // At most 8 lagging machines are listed. One without a readable "since" is shown
                // without a time.
                behind.take(8).forEach { entry ->
                    val machine = entry.get("machine")?.string ?: "a computer"
                    val since = AgentsPlaceApi.time(entry.get("since")?.string)
                    holders += if (since == null) "$machine behind"
                    else "$machine behind since ${AgentsWords.time(since)}"
                }
                // The source name is capped at 200 characters. With no holders the line ends after
                // the name.
                out += "waiting for a current copy of ${sourceName.take(200)}" +
                    if (holders.isEmpty()) "" else ": ${holders.joinToString(", ")}"
            }
            waitFacts.get("runtime")
                ?.get("leadContinuation")
                ?.get("reason")
                ?.string
                ?.let { out += "runtime availability: $it" }
            if (waitFacts.get("handoffRequested") != null) {
                out += "checkpointed; finding another allowed runtime"
            }
        }
        val lines = out.toList()
        check(ContractKind.POSTCONDITION, lines.isNotEmpty()) { "at least one line" }
        return lines
    }

    /**
     * The state in words: the close reason when there is one, else the state. Unknown words are
     * shown with underscores as spaces and a capital first letter.
     */
    fun status(run: AgentRun): String {
        // A close reason outranks the state. With neither, the empty string falls through to
        // "Ended".
        val reason = run.closedReason ?: run.state.orEmpty()
        val word = when (reason) {
            "completed" -> "Done"
            "failed" -> "Failed"
            "launch_failed", "launch_refused" -> "Failed to start"
            "cancelled" -> "Cancelled"
            "superseded" -> "Handed on"
            "waiting_on_owner" -> "Waiting for you"
            "placed" -> "Starting"
            "closing" -> "Finishing"
            "running" -> "Running"
            "awaiting_machine" -> "Waiting for a machine"
            else -> when {
                reason.isEmpty() -> "Ended"
                else -> reason.replace('_', ' ').replaceFirstChar { it.uppercase() }
            }
        }
        check(ContractKind.POSTCONDITION, word.isNotEmpty()) { "a state in words" }
        return word
    }

    /** "Run 47 · Waiting for a machine". */
    fun title(run: AgentRun): String =
        "Run ${run.seq?.toString().orEmpty()} · ${status(run)}"

    /** What the state means while the run is still open. */
    fun open(run: AgentRun): String = when (run.state) {
        "awaiting_machine" -> "Waiting for a computer"
        "placed" -> "Starting"
        "closing" -> "Finishing"
        else -> "Running"
    }

    /**
     * When and where it started: the start time and machine when a machine took it, else the
     * creation time and whether it still waits for one; then the lead profile, the model, the
     * trigger and when it settled.
     */
    fun started(run: AgentRun): String {
        val parts = mutableListOf<String>()
        val frozenAt = run.frozenAt
        val createdAt = run.createdAt
        // A start time outranks the creation time. With neither, no when-part is added.
        when {
            frozenAt != null -> parts += "Started ${AgentsWords.time(frozenAt)}" +
                (run.machine?.let { " on $it" } ?: "")
            createdAt != null -> parts += "Made ${AgentsWords.time(createdAt)}" +
                if (run.waitsForMachine) "; no machine has taken it yet" else ""
        }
        // An unreadable profile adds nothing rather than failing.
        run.lead?.let { profile(it)?.let(parts::add) }
        run.model?.let { parts += "ran $it" }
        run.trigger?.let { parts += "woken by ${trigger(it)}" }
        run.endedAt?.let { parts += "settled ${AgentsWords.time(it)}" }
        return if (parts.isEmpty()) "Nothing is known about how it started yet."
        else parts.joinToString(" · ")
    }

    /** The wake trigger in words; unknown triggers have underscores shown as spaces. */
    fun trigger(trigger: String): String = when (trigger) {
        "cadence" -> "its schedule"
        "owner" -> "your account"
        "" -> "Chief"
        else -> trigger.replace('_', ' ')
    }

    /**
     * Reads a profile of the form `[prefix=]runtime[@account][:model[:extra]]` as e.g.
     * "Claude Opus · account"; null when it is empty, too long or has no runtime.
     */
    fun profile(raw: String): String? {
        val trimmed = raw.trim()
        // Empty or over-long profiles give null, so callers drop the part.
        if (trimmed.isEmpty() || trimmed.length > 400) return null
        // Everything up to the first "=" is dropped. For example "lead=claude@work:opus:max" reads
        // "Claude Opus · max · work account".
        val profile = (if ("=" in trimmed) trimmed.substringAfter("=") else trimmed)
        val parts = profile.split(":")
        // The limit of 2 keeps any further "@" inside the account name.
        val head = parts[0].split("@", limit = 2)
        // A profile starting with "@" or ":" has an empty runtime and gives null.
        val runtime = head.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        // Unknown runtimes are kept as written, without capitalising.
        val name = mapOf("claude" to "Claude", "codex" to "Codex", "kimi" to "Kimi")[runtime.lowercase()] ?: runtime
        var out = name
        if (parts.size > 1 && parts[1].isNotEmpty()) {
            val model = parts[1].let {
                // Only these three model names get a capital. Any other model, and any part after
                // the third, is shown as is or dropped.
                if (it.lowercase() in setOf("opus", "sonnet", "haiku") && it.isNotEmpty()) it.replaceFirstChar { c -> c.uppercase() } else it
            }
            out += " $model"
        }
        if (parts.size > 2 && parts[2].isNotEmpty()) out += " · ${parts[2]}"
        if (head.size > 1 && head[1].isNotEmpty()) out += " · ${head[1]} account"
        return out
    }

    /**
     * The pieces of work a run covers, with how many are done when that is known; null when it
     * covers none.
     */
    fun coverage(run: AgentRun): String? {
        // A zero, negative or missing count gives null.
        val covered = run.covered?.takeIf { it > 0 } ?: return null
        val against = AgentsWords.count(covered, "piece")
        // The done count is shown through toInt().
        val done = run.coveredDone?.let { ", ${it.toInt()} done" }.orEmpty()
        return "$against of work" + done
    }

    /**
     * Wake and message occurrences in owner language. Unknown kinds are humanized, not hidden.
     */
    fun describe(occurrence: AgentRunOccurrence): String {
        val who = occurrence.from ?: "an unknown caller"
        // Bodies are cut to 80 characters. Answers quote the body, messages do not.
        val body = occurrence.body?.take(80)
        return when (occurrence.sourceKind) {
            "answer" -> "Answer from $who" + (body?.let { ": “$it”" } ?: "")
            "wake" -> "Wake from $who"
            "message" -> {
                val carried = if (occurrence.fromKind == "staff_cycle") "Handoff from $who" else "Message from $who"
                carried + (body?.let { ": $it" } ?: "")
            }
            "cadence" -> {
                // The stored local time wins. Otherwise dueAt is shown as a short time in this
                // device's zone. With neither, the slot text is empty.
                val slot = occurrence.localTime
                    ?: occurrence.dueAt
                        ?.atZone(ZoneId.systemDefault())
                        ?.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
                    ?: ""
                "Schedule slot $slot"
            }
            "wake_me" -> "Its own wake-up"
            else -> occurrence.sourceKind.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * The occurrence's state in words: disposition with handling when there is a disposition,
     * else the delivery state.
     */
    fun state(occurrence: AgentRunOccurrence): String = when {
        // A disposition outranks the delivery state.
        occurrence.disposition != null ->
            occurrence.disposition + (occurrence.handling?.let { " · $it" } ?: "")
        // Delivered reads as "open" and owed as "returned". An empty state also reads as "open".
        occurrence.state == "delivered" -> "open"
        occurrence.state == "owed" -> "returned"
        occurrence.state.isNotEmpty() -> occurrence.state
        else -> "open"
    }

    /**
     * The lease and placement facts in words: the lease-until time and whether it lapsed, the
     * epoch, the execution handle. Null when there are none.
     */
    fun lease(run: AgentRun): String? {
        val parts = mutableListOf<String>()
        run.leaseUntil?.let {
            parts += (if (run.leaseLapsed) "Lease lapsed " else "Lease until ") + AgentsWords.time(it)
        }
        run.epoch?.let { parts += "epoch ${it.toInt()}" }
        run.executionRef?.let { parts += it }
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /** The id lowercased, or null when it is not a uuid. */
    fun uuid(id: String): String? = if (AgentsPlaceApi.isUuid(id)) id.lowercase() else null
}
