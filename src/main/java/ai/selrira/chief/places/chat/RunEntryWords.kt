package ai.selrira.chief.places.chat

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.RunLog
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.agents.RunWords
import ai.selrira.chief.theme.PillTone

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The words on an agent run's entry: how it ran, what shaped it, what it worked on, and on what.
 */
internal object RunEntryWords {
    /** The headline — which agent, on what, and that it is for you. */
    fun headline(slug: String, footprint: String?): String {
        pre(slug.isNotBlank()) { "a run's agent is named" }
        val who = slug.removePrefix("@")
        val space = if (footprint.isNullOrBlank()) "" else " on $footprint"
        return "@$who$space · for you".also { handle ->
            check(ContractKind.POSTCONDITION, handle.startsWith("@") && handle.endsWith(" · for you")) {
                "the agent first, for you last"
            }
        }
    }

    /**
     * The one pill: what the run is doing, or that a human took it over. An open run says the verb
     * and, when its start is known, how long it has run.
     */
    fun pill(run: AgentRun, log: RunLog): Pair<String, PillTone> =
        when {
            log.takenOver != null -> "Taken over" to PillTone.WARN
            run.isOpen -> {
                val verb = RunWords.open(run)
                val ago = elapsedPillWords(startedAt(run))
                val words = if (ago != null) "$verb · $ago" else verb
                words to PillTone.OK
            }
            else -> RunWords.ended(run) to PillTone.PLAIN
        }

    /** When the run started — the instance's own report first, the lane's stamp otherwise. */
    fun startedAt(run: AgentRun): Instant? =
        AgentsPlaceApi.time(run.waitFacts["runtime"]?.get("startedAt")?.string) ?: run.startedAt

    /**
     * A live run's age for the pill — `42s`, `12m`, `1h 20m`. Null under 5s.
     */
    fun elapsedPillWords(startedAt: Instant?): String? {
        startedAt ?: return null
        val seconds = Duration.between(startedAt, Instant.now()).seconds
        return when {
            seconds < 5 -> null
            seconds < 60 -> "${seconds}s"
            seconds / 60 < 60 -> "${seconds / 60}m"
            else -> {
                val hours = seconds / 60 / 60
                val minutes = seconds / 60 % 60
                if (minutes > 0) "${hours}h ${minutes}m" else "${hours}h"
            }
        }
    }

    /**
     * The harness as a phone reads it — `Claude Code`, `Codex`, `Chief in the cloud` — never the
     * wire word `claude`, `codex`, `hosted`. A word it does not know passes through as sent;
     * null when nothing was said.
     */
    fun harnessLabel(raw: String?): String? {
        val word = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when (word.lowercase()) {
            "claude" -> "Claude Code"
            "codex" -> "Codex"
            "gemini" -> "Gemini"
            "hosted" -> "Chief in the cloud"
            else -> word
        }
    }

    /**
     * Why the run started, in phone words. Owner-initiated says so — it is a message you sent, not
     * a timer. Wire words (`owner`, `cadence`, `event`) never reach a phone raw.
     */
    fun triggerWords(raw: String?): String? {
        val words = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            words == "owner" -> "started by your message"
            words == "cadence" -> "scheduled run"
            words == "event" -> "triggered by an event"
            words.startsWith("@") -> "asked by $words"
            else -> words
        }
    }

    /**
     * The model as a phone reads it — harness, model, and the instance's effort word when the
     * wire sent all three, `Claude Code · claude-opus-4-7 · high`. The harness comes first off
     * the instance's runtime fact, off the instance's executor fact next, off the lead's
     * first word last. Null when nothing identifies the run.
     */
    fun modelWords(run: AgentRun): String? {
        val runtime = run.waitFacts["runtime"]
        val fact = run.waitFacts["executor"]
        val lead = run.lead.orEmpty().split(":")
        val harness = lead.firstOrNull()?.substringBefore("@")?.takeIf { it.isNotBlank() }
        val word = runtime?.get("provider")?.string
            ?: fact?.get("harness")?.string
            ?: harness
        val model = run.model
            ?: runtime?.get("model")?.string
            ?: fact?.get("model")?.string
            ?: lead.getOrNull(1)?.takeIf { it.isNotBlank() }
        val effort = lead.getOrNull(2)?.takeIf { it.isNotBlank() }
        return listOfNotNull(harnessLabel(word), model, effort)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
            .ifEmpty { null }
    }

    /**
     * True when the asker's placement said nothing about where: the fallback label, parsed back
     * out. Loose on case and a trailing period. Null inputs are not trivial — they are absent.
     */
    fun trivialPlacement(phrase: String?, device: String?): Boolean {
        phrase ?: return false
        device ?: return false
        val word = phrase.trim().lowercase().trimEnd('.')
        val name = device.trim().lowercase()
        return word == "runs on $name" || word == "on $name" || word == "on your $name"
    }

    /**
     * Where a run ran, in words. A placement the asker said wins, unless it says nothing about
     * where. Otherwise the line says why it ran and on what model, falling back to the device name
     * when there is one, or to ownership words when there is none.
     */
    fun context(run: AgentRun, deviceName: String?, log: RunLog): String {
        val working = log.item?.let { (if (it.personal) "Your space" else "its space") + " · ${it.ref}" }
        val said = run.placementSaid?.takeIf { !trivialPlacement(it, deviceName) }
        said?.let {
            return listOfNotNull(it, working).joinToString(" · ").also { line ->
                check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "words" }
            }
        }
        val trigger = triggerSummary(run.trigger, run.covered)
        val model = modelWords(run)
        // With a device name, it is only said when nothing else fills the line.
        val parts = if (deviceName != null) {
            listOfNotNull(trigger, model).ifEmpty { listOf("On your $deviceName") } + listOfNotNull(working)
        } else {
            listOfNotNull("On a computer of yours that is online", trigger, model, working)
        }
        val line = parts.joinToString(" · ")
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "words" }
        return line
    }

    /**
     * Detail's facts, said in sentences. The computer row names the machine only when a machine
     * fact names it, and otherwise says ownership in words — same rule as [context].
     */
    fun detailRows(detail: AgentRunDetail, deviceName: String?, log: RunLog): List<Pair<String, String>> =
        buildList {
            val run = detail.run
            val item = log.item
            var task = item?.title?.trim().orEmpty()
            if (task.isNotEmpty()) {
                // The backlog title the lane repeats back ("sage: Triage the red checks") loses the
                // prefix — its keeper already says this run is the agent's.
                val prefix = run.agent?.let { "$it:" }
                if (prefix != null && task.startsWith(prefix, ignoreCase = true)) {
                    task = task.drop(prefix.length).trim()
                }
                if (task.isNotEmpty()) add("Working on" to task)
            }
            val runLine = listOfNotNull(
                run.seq?.let { "Run #$it" },
                triggerWords(run.trigger),
                run.covered?.takeIf { it > 1 }?.let { "$it requests" },
            ).joinToString(" · ")
            if (runLine.isNotEmpty()) add("Run" to runLine)
            modelWords(run)?.let { add("Model" to it) }
            val computer = run.placementSaid?.takeIf { !trivialPlacement(it, deviceName) } ?: deviceName
                ?: "A computer of yours that is online"
            add("Computer" to computer)
            detail.computerUse?.let { add("Computer use" to it.words) }
            val started = startedAt(run)
            if (started != null) {
                val clock = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())
                val last = AgentsPlaceApi.time(run.waitFacts["runtime"]?.get("lastActivityAt")?.string)
                val ended = run.endedAt
                add(
                    "Timing" to buildString {
                        append("Started ${clock.format(started)}")
                        when {
                            run.isOpen && last != null -> append(" · Last active ${clock.format(last)}")
                            !run.isOpen && ended != null -> append(" · Finished ${clock.format(ended)}")
                        }
                    },
                )
            }
        }.also { rows ->
            check(ContractKind.POSTCONDITION, rows.isNotEmpty()) { "at least one detail row" }
        }

    /** Why it ran, capitalized, with the number of requests it covered when more than one. */
    fun triggerSummary(trigger: String?, covered: Int?): String? =
        triggerWords(trigger)?.replaceFirstChar { it.uppercaseChar() }?.let { said ->
            if ((covered ?: 0) > 1) "$said (${covered} requests)" else said
        } ?: covered?.takeIf { it > 1 }?.let { "$it requests" }

    /**
     * The entry's history: the detail's log, or else the last 40 non-blank step texts of its live
     * events.
     */
    fun log(detail: AgentRunDetail): RunLog =
        detail.log ?: RunLog.fromSteps(
            steps = detail.live.events.map { it.text }.filter { it.isNotBlank() }.takeLast(40),
            milestone = null,
            inProgress = detail.run.isOpen,
        )
}
