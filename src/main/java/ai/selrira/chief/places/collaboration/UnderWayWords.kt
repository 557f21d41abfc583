package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.CollaborationLogEntry
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationProgress
import ai.selrira.chief.client.places.CollaborationResource
import ai.selrira.chief.client.places.CollaborationStep
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * What the workspace shows for the work that's under way, in the workspace's own words.
 *
 * The functions take the row and/or `now` and return text; the protocol decisions they
 * apply are the row's.
 */
object UnderWayWords {

    /** An ask's reported status, in the activity pane's words. */
    @JvmField
    val STATUS: Map<String, String> = mapOf(
        "accepted" to "accepted",
        "needs_input" to "needs more from its asker",
        "declined" to "declined",
        "completed" to "done",
        "stopped" to "stopped",
        "answered" to "answered",
    )

    /**
     * The card's one-line answer to "what's happening". Prefers what its owner actually
     * said, clipped to the first line; a statement that is empty or whitespace falls back
     * to naming the shared space, and then to plain "Working".
     */
    fun title(
        row: CollaborationParticipant,
        resources: List<CollaborationResource>,
    ): String {
        // Trimming before taking the first line keeps a leading newline from making the title
        // empty: "\n  Fix login\nmore" gives "Fix login". A blank statement is dropped here so it
        // falls through to the repository.
        val statement = row.statement?.takeIf { it.isNotBlank() }?.trim()
        val title = statement?.lineSequence()?.first()
            ?: resources.firstOrNull()?.repoId?.let { "Working in ${repository(it)}" }
            ?: "Working"
        check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "a title" }
        return title
    }

    /**
     * Who a row belongs to: whose agent, and on what device. A row with a run is named by
     * [runWho]. [device] is said after the reader's own agent, when known.
     */
    fun who(row: CollaborationParticipant, device: String?): String {
        // A row with a run is always named by runWho, and [device] is then ignored.
        runWho(row)?.let { return it }
        val name = row.name
        // "agent on " is nine characters, so a name must have something after it to count.
        // Dropping "agent " leaves "on mbp", which reads as "Your agent on mbp".
        val anonymousMachine = name.takeIf {
            row.nameSelected && it.startsWith("agent on ") && it.length > 9
        }?.removePrefix("agent ")
        val first = firstName(row.ownerName)
        val who = when {
            row.viewerOwnsContext -> "Your agent"
            first != null -> "$first's agent"
            else -> "Someone's agent"
        }
        val words = when {
            anonymousMachine != null -> "$who $anonymousMachine"
            // The reader's own row names the reader's device, not its chosen name, unless that
            // name is an "agent on …" one.
            row.viewerOwnsContext -> if (device != null) "$who on $device" else who
            !row.nameSelected -> who
            row.name.isBlank() -> who
            // A chosen name keeps its owner's first name in front, unless it already names them.
            first != null && !namesPerson(row.name, first) -> "$first's ${row.name}"
            else -> row.name
        }
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "someone" }
        return words
    }

    // who() for a row with a run: the agent's name, the machine when the name doesn't already
    // carry it, and the owner's first name when the row is someone else's. Null without a run.
    fun runWho(row: CollaborationParticipant): String? {
        val run = row.run ?: return null
        var words = run.agentName ?: "Chief"
        // The machine is added only when the name doesn't already contain it, ignoring case. With
        // agentName "Chief mbp" and machine "MBP", nothing is added.
        run.machine?.takeIf { !words.contains(it, ignoreCase = true) }?.let {
            words += " on ${if (row.viewerOwnsContext) "your " else ""}$it"
        }
        // A name that already contains the owner's first name doesn't get it twice.
        firstName(row.ownerName)?.let { name ->
            if (!row.viewerOwnsContext && !namesPerson(words, name)) words = "$name's $words"
        }
        return words
    }

    // Whether one of the name's words, split on anything but letters and digits, is the person's name.
    fun namesPerson(name: String, person: String) = Regex("[^\\p{L}\\p{N}]+")
        .split(name)
        .any { it.equals(person, ignoreCase = true) }

    /** The owner's name as given; "You" for the reader's own row, else empty. */
    fun ownerName(row: CollaborationParticipant): String = row.ownerName ?: (if (row.viewerOwnsContext) "You" else "")

    /** First word of a name, cut before any '@'; null when nothing is left. */
    fun firstName(name: String?): String? = name?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.substringBefore('@')?.takeIf { it.isNotEmpty() }

    /** A device's name without a trailing parenthetical or a local network suffix. */
    fun machine(name: String): String {
        pre(name.isNotEmpty()) { "a device's name" }
        // The parenthetical is removed first and must end the name. "mbp.local (2)" gives "mbp",
        // but in "mbp (2).local" only the suffix goes, giving "mbp (2)". A name that is only a
        // parenthetical is kept whole.
        return name.replace(Regex("\\s*\\(.*\\)$"), "").replace(Regex("\\.(home|local|localdomain|lan)$"), "").ifEmpty { name }.take(200)
    }

    /** How long since the row last reported, or "no recent report". */
    fun lastActive(row: CollaborationParticipant, now: Long): String {
        val age = row.ageMillis(now)
        return if (age != null) "last active ${short(age)}" else "no recent report"
    }

    /** "Asked 6 min ago, no answer yet" — null once the row is finished or nothing was asked. */
    fun asked(row: CollaborationParticipant, now: Long): String? {
        if (row.finished) return null
        val age = since(row, row.askedAt, now) ?: return null
        // Under five seconds this says "just now"; short() would give "now", reading "Asked now".
        val when_ = if (age < 5_000L) "just now" else short(age)
        return "Asked $when_, no answer yet"
    }

    /** Newest report first; rows that never reported sort last, ties by id. */
    fun newestFirst(rows: List<CollaborationParticipant>, now: Long): List<CollaborationParticipant> {
        // Each row's age is computed once, not again on every comparison.
        val ages = rows.associate { it.id to it.ageMillis(now) }
        // False sorts before true, so rows with an age come first, youngest first, and then rows
        // by id.
        val sorted = rows.sortedWith(
            compareBy(
                { ages[it.id] == null },
                { ages[it.id] ?: 0L },
                { it.id },
            ),
        )
        check(ContractKind.POSTCONDITION, sorted.size == rows.size) { "the same rows" }
        return sorted
    }

    /** [who] up to its first middot. */
    fun whoShort(row: CollaborationParticipant, device: String?): String {
        val who = who(row, device)
        val idx = who.indexOf(" · ")
        val short = if (idx >= 0) who.substring(0, idx) else who
        // If who() starts with the middot, the part before it is empty and the whole phrase is
        // kept.
        val words = short.ifEmpty { who }.take(200)
        check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "someone" }
        return words
    }

    /** The workspace voice for spaces that aren't read here. */
    fun unreadSpaces(count: Int): String {
        pre(count > 0) { "a space left unread" }
        return if (count == 1) "1 more space isn't read here." else "$count more spaces aren't read here."
    }

    /** "3 active", or "3+ active" when there may be more. */
    fun working(count: Int, editing: Boolean): String {
        pre(count > 0) { "someone reported" }
        return "$count${if (editing) "+ active" else " active"}"
    }

    /** "1 overlap" / "N overlaps". */
    fun overlaps(count: Int): String {
        pre(count > 0) { "an overlap" }
        return if (count == 1) "1 overlap" else "$count overlaps"
    }

    /** "Also in your work: <first file>", with how many more when there are several. */
    fun alsoInYourWork(shared: List<CollaborationResource>): String {
        pre(shared.isNotEmpty()) { "a shared file" }
        val where = file(shared.first().path).let { first ->
            if (shared.size == 1) first else "$first and ${shared.size - 1} more"
        }
        return "Also in your work: $where"
    }

    /** The agent's given name, unless it is blank or a generated "<name> agent <hex id>"; else "Your agent". */
    fun suggestionAgent(ownerName: String?): String {
        // Only "<word> agent <eight lowercase hex digits>" counts as generated; "ana agent
        // 1a2b3c4d" gives "Your agent", but uppercase hex digits do not match.
        if (ownerName != null && ownerName.isNotBlank() && !ownerName.matches(Regex("^\\S+ agent [0-9a-f]{8}$"))) {
            return ownerName
        }
        return "Your agent"
    }

    /** Whether the row is active and reported within the last five minutes; a null age is not lively. */
    fun lively(row: CollaborationParticipant, now: Long): Boolean {
        // Five minutes in milliseconds.
        val window = 300_000L
        return row.active(now) && (row.ageMillis(now)?.let { it < window } ?: false)
    }

    fun short(ms: Long?): String {
        if (ms == null) return "no recent report"
        pre(ms >= 0) { "an age" } // `since` clamps at zero; this guard is the one inside the voice
        // Integer division truncates. 59_999 ms is "59 sec ago", 60_000 is "1 min ago", 119 min is
        // "1 hr ago", and 1_440 min starts the days.
        val m = ms / 60_000
        return when {
            ms < 5_000 -> "now"
            m < 1 -> "${ms / 1_000} sec ago"
            m < 60 -> "$m min ago"
            m < 1_440 -> "${m / 60} hr ago"
            else -> "${m / 1_440} d ago"
        }
    }

    /** A row's meta age: "last active …" when it may have stopped, else the short age. */
    fun metaAge(row: CollaborationParticipant, now: Long): String = if (row.mayHaveStopped(now)) lastActive(row, now) else short(row.ageMillis(now))

    /**
     * How long it has been since a dated fact: from the instant to the row's `asOf`, plus
     * however long the row has been held since it was received. Never below zero.
     */
    fun since(row: CollaborationParticipant, instant: Instant?, now: Long): Long? = instant?.let {
        (Duration.between(it, row.asOf).toMillis() + (now - row.receivedMillis).coerceAtLeast(0)).coerceAtLeast(0)
    }

    /**
     * When the work ended: the execution's `endedAt`, else the time of a progress report
     * that is no longer going.
     */
    fun endedAt(row: CollaborationParticipant): Instant? = row.execution?.get("endedAt")?.string?.let { ChiefTime.date(it) }
        ?: row.progress?.takeIf { !it.going }?.at

    /**
     * The branch a chosen "agent on …" name carries after its middot, when that part looks
     * like a branch.
     */
    fun branch(row: CollaborationParticipant): String? {
        if (!row.nameSelected || !row.name.startsWith("agent on ")) return null
        // Without a middot this is "", so the name is rejected. "agent on mbp · feat/x" gives
        // "feat/x"; "· main" gives null because it has no slash, underscore or dash.
        val b = row.name.substringAfter(" · ", "").trim()
        // A branch is one word with a slash, an underscore or a dash.
        val branchish = b.isNotEmpty() && !b.contains(' ') && b.any { it == '/' || it == '_' || it == '-' }
        return if (branchish) b.take(120) else null
    }

    /** The resources' paths, at most four named and the rest counted; null when there are none. */
    fun places(resources: List<CollaborationResource>): String? {
        // Paths are clipped before empty ones are dropped. With six paths the result is "a, b, c,
        // d, and 2 more".
        val names = resources.map { it.path.take(120) }.filter { it.isNotEmpty() }
        if (names.isEmpty()) return null
        val top = names.take(4).joinToString(", ")
        return if (names.size > 4) "$top, and ${names.size - 4} more" else top
    }

    /**
     * The row's statement — trimmed, truncated at 4000 code points, null when nothing is
     * left.
     */
    fun statement(row: CollaborationParticipant): String? {
        val s = row.statement?.trim() ?: return null
        if (s.isEmpty()) return null
        // Counting code points keeps the cut from splitting a surrogate pair.
        if (s.codePointCount(0, s.length) <= 4000) return s
        return s.substring(0, s.offsetByCodePoints(0, 4000))
    }

    /** "Active now", "Active 3 min ago", or why not. */
    fun activeWords(row: CollaborationParticipant, now: Long): String {
        // A row that may have stopped says so even when its age is recent.
        if (row.mayHaveStopped(now)) return "May have stopped · ${lastActive(row, now)}"
        val age = row.ageMillis(now) ?: return "No recent report"
        return if (age < 5_000L) "Active now" else "Active ${short(age)}"
    }

    /** "2 working in 3 spaces · 1 waiting on you." — null when there is nothing to say. */
    fun everywhere(working: Int, spaces: Int, waiting: Int): String? {
        pre(working >= 0 && spaces >= 0 && waiting >= 0) { "counts" }
        // The spaces are said only with the working count. "0 working, 3 spaces, 1 waiting" gives
        // "1 waiting on you."
        val where = when (spaces) {
            0 -> ""
            1 -> " in 1 space"
            else -> " in $spaces spaces"
        }
        val parts = listOfNotNull(
            if (working > 0) "$working working$where" else null,
            if (waiting > 0) "$waiting waiting on you" else null,
        )
        return if (parts.isNotEmpty()) parts.joinToString(" · ") + "." else null
    }

    /** The state chip's word for a progress report. */
    fun stateChip(progress: CollaborationProgress, mayHaveStopped: Boolean = false): String {
        if (mayHaveStopped) return "May have stopped"
        return when (progress.state) {
            "failed" -> "Failed"
            "blocked" -> "Blocked"
            "done" -> "Done"
            "waiting_on_person" ->
                if (progress.waitingOnYou) "Waiting on you" else (progress.label ?: "Waiting").take(80)
            else -> "Working"
        }
    }

    /** "Step 4 of 5", with the step's name after a middot when asked for. */
    fun stepWords(step: CollaborationStep, withName: Boolean = false): String {
        val named = step.name
        return "Step ${step.done} of ${step.total}" +
            if (withName && named != null) " · ${named.take(200)}" else ""
    }

    /** How long since the progress report, measured by [since]. */
    fun updateAge(row: CollaborationParticipant, progress: CollaborationProgress, now: Long): Long? = since(row, progress.at, now)

    /**
     * The quiet-update line: said only for a going report on an active row after ten
     * minutes without an update; null otherwise.
     */
    fun quietUpdate(row: CollaborationParticipant, progress: CollaborationProgress, now: Long): String? {
        // Ten minutes is 600_000 ms. The minutes truncate, so 14.9 minutes reads "No update for 14
        // min".
        val age = updateAge(row, progress, now)
            ?.takeIf { progress.going && row.active(now) && it >= 10 * 60_000 }
            ?: return null
        return "No update for ${age / 60_000} min. Last: “${progress.text.take(280)}”"
    }

    /** One line of the activity pane, the small line under it when there is more to see, and its mark. */
    data class ActivityLine(val text: String, val small: String?, val mark: String)

    /** The workspace voice for one log entry of the activity pane; null for a kind it doesn't show. */
    fun activity(entry: CollaborationLogEntry): ActivityLine? {
        // The string in [e] at [k], clipped to [max]; empty when there is none.
        fun said(e: JsonElement?, k: String, max: Int): String = (e[k].string ?: "").take(max)

        val e = entry.entry
        return when (entry.kind) {
            "statement" -> ActivityLine("New work: “${said(e, "statement", 600)}”", null, "sys")
            "started" -> ActivityLine("Started", null, "sys")
            "progress" -> {
                val state = e["state"].string ?: "working"
                // The step is said only when both done and total are present.
                val step = e["step"]["done"].int?.let { d -> e["step"]["total"].int?.let { t -> "step $d of $t" } }
                // The blocked-on label is said only while waiting on a person or blocked.
                val blocked = if (state == "waiting_on_person" || state == "blocked") e["blockedLabel"]["text"].string?.take(200) else null
                val reason = e["reason"].string?.take(1000)
                val why = listOfNotNull(blocked, step, reason).joinToString(" · ").ifEmpty { null }
                // Only the three attention states keep their name as the mark; any other state,
                // "done" included, marks as "working".
                ActivityLine(said(e, "text", 280), why, if (state in setOf("waiting_on_person", "blocked", "failed")) state else "working")
            }
            "session_end" -> ActivityLine("Its session ended. Last: “${said(e, "text", 280)}”", null, "sys")
            "ask" -> {
                val what = "“${said(e, "text", 600)}”"
                // An ask from this work wins over byReader and fromChief.
                val herdAsk = e["toward"].string == "from_this_work"
                val ask = when {
                    herdAsk -> "It asked another agent: $what"
                    e["byReader"].bool == true && e["fromChief"].bool == true -> "Your Chief asked: $what"
                    e["byReader"].bool == true -> "Your agent asked: $what"
                    e["fromChief"].bool == true -> "Someone’s Chief asked: $what"
                    else -> "Another agent asked: $what"
                }
                val reply = e["reply"]["text"].string?.let { "Reply: “${it.take(600)}”" }
                // A status missing from STATUS gives null and is left out of the detail.
                val status = e["status"].string?.let { STATUS[it] }
                val detail = listOfNotNull(status, reply).joinToString(" · ").ifEmpty { null }
                ActivityLine(ask, detail, "ask")
            }
            "plan" -> {
                // Steps without a name are dropped, so they are not counted in the plan's size.
                val steps = (e["steps"].array ?: emptyList()).mapNotNull { st -> st["name"].string?.take(200) }
                val previous = e["previous"].array?.mapNotNull { st -> st["name"].string?.take(200) }
                val summary = if (previous == null) {
                    "Made a plan of ${steps.size} ${if (steps.size == 1) "step" else "steps"}"
                } else {
                    // Subtracting a set keeps the order of steps. Previous [A, B] and steps [B, C]
                    // give "Changed its plan: added C; removed A". An unchanged plan gives just
                    // "Changed its plan".
                    val added = steps - previous.toSet()
                    val removed = previous - steps.toSet()
                    "Changed its plan" +
                        (if (added.isNotEmpty()) ": added ${added.joinToString(", ")}" else "") +
                        (if (removed.isNotEmpty()) (if (added.isNotEmpty()) "; " else ": ") + "removed ${removed.joinToString(", ")}" else "")
                }
                ActivityLine(summary, null, "sys")
            }
            "ended" -> ActivityLine("Ended", null, "sys")
            else -> null
        }
    }

    /** The line shown when there is no activity yet. */
    fun noActivity(editing: Boolean): String = if (editing) "Nothing yet." else "No updates yet."

    /** The control that shows earlier entries. */
    fun earlier(count: Int): String = "Show $count earlier"

    /** A repository's short name: the last two path segments, without a trailing slash or ".git". */
    fun repository(repoId: String): String {
        pre(repoId.isNotEmpty()) { "a repository" }
        // The slash goes before ".git", so "host/org/repo.git/" gives "org/repo".
        val cleaned = repoId.removeSuffix("/").removeSuffix(".git")
        val parts = cleaned.split('/').filter { it.isNotEmpty() }
        // Fewer than two segments keeps the id as given.
        val name = if (parts.size >= 2) parts.takeLast(2).joinToString("/") else repoId
        return name.also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a name" } }
    }

    /**
     * A file's name — the last path segment; a path without a slash, or one ending in a
     * slash, is returned unchanged.
     */
    fun file(path: String): String {
        pre(path.isNotEmpty()) { "a path" }
        // "src/" has nothing after its last slash, so it is returned unchanged.
        val name = path.substringAfterLast('/').ifEmpty { path }
        return name.also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "a file's name" } }
    }
}
