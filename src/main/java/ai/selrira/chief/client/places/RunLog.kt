package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.long
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlin.math.max
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A run's activity record: its milestones and steps, in the order they happened.
 *
 * The constructor checks the kind of work and that the log and its counts are bounded, so an
 * invalid log cannot be built.
 */
public data class RunLog(
    val item: LogItem?,
    private val work: String,
    val forOwner: Boolean,
    private val live: Boolean,
    val ownerName: String?,
    private val stepsKeptPrivate: Boolean,
    val lines: List<LogLine>,
    /** Lines not included in [lines]; they count as folded. */
    val earlier: Int,
    val milestones: Int,
    val steps: Int,
    val takenOver: LogTakenOver?,
    val outcome: LogOutcome?,
    val watchers: String? = null,
) {
    init {
        pre(work in setOf("run", "session", "item")) { "a known kind of work" }
        pre(lines.size <= MAX_LINES && earlier >= 0 && milestones >= 0 && steps >= 0) {
            "a bounded log with counts"
        }
    }

    /** Whether there is anything to show. */
    public val saysAnything: Boolean
        get() = lines.isNotEmpty() || earlier > 0 || outcome != null || takenOver != null || stepsKeptPrivate

    /** Whether [shown] has any step lines. */
    public fun chapters(shown: List<LogLine>): Boolean = shown.any { it.kind == LogKind.STEP }

    /** The lines shown for [form] — a phone shows the most recent three — beside a count of those folded. */
    public fun cut(form: LogForm): LogCut {
        // A phone keeps only the newest FULL_VIEW_CAP lines, so index is the number of lines
        // dropped from the front. For example, 10 lines give index 7, with 3 shown. With 3 or
        // fewer lines, max keeps index at 0 and nothing is dropped.
        val index = if (form == LogForm.PHONE) max(0, lines.size - FULL_VIEW_CAP) else 0
        // Folded counts both the lines dropped here and the earlier lines that never reached
        // [lines]. For example, 10 lines with earlier = 5 fold 7 + 5 = 12.
        val cut = LogCut(lines.drop(index), index + earlier)
        // This holds because shown.size + index == lines.size and earlier is never negative.
        post(cut.shown.size + cut.folded >= lines.size) { "every line shown or folded" }
        return cut
    }

    /** Words saying the steps stayed on the owner's computer; null when they were not kept private. */
    public val privateStepsWords: String?
        get() {
            if (!stepsKeptPrivate) return null
            // Without an owner name, this reads "its owner’s computer … stay with them".
            val who = ownerName?.let { "$it's" } ?: "its owner’s"
            return "Steps on $who computer stay with ${ownerName ?: "them"}."
        }

    /** The rollup's own voice for the log separator — "What it did · 3 milestones, 6 steps". */
    public val whatItDidWords: String
        get() {
            // Zero counts are left out and a count of 1 stays singular, for example "1 milestone,
            // 6 steps".
            val parts = listOfNotNull(
                milestones.takeIf { it > 0 }?.let { "$it milestone${if (it == 1) "" else "s"}" },
                steps.takeIf { it > 0 }?.let { "$it step${if (it == 1) "" else "s"}" },
            )
            return if (parts.isEmpty()) "What it did" else "What it did · ${parts.joinToString(", ")}"
        }

    /** The words for work that someone else took over at [at]. */
    public fun takenOverWords(at: String): String {
        // This check is what makes the !! on the next line hold.
        pre(takenOver != null && at.isNotEmpty()) { "a log of work that was taken over, and its time" }
        val whose = takenOver!!.by
        val whoseRun = if (work == "session") "session" else "run"
        // Work of kind "item" reads as "run" here.
        return "$whose took this over at $at; this $whoseRun's later steps were not kept."
    }

    public companion object {
        // The server is snake_case; camelCase is accepted too. Whichever spelling arrives, the log is
        // read the same way.
        public fun field(json: JsonElement?, snake: String, camel: String): JsonElement? =
            get(json, snake).takeUnless { it == null || it is JsonNull }
                ?: get(json, camel).takeUnless { it == null || it is JsonNull }

        /** The string at [json], or null when it is missing, blank or longer than [max]. */
        public fun text(json: JsonElement?, max: Int): String? {
            // Blank text counts as missing even when it fits within max.
            val s = json.string?.takeIf { !it.isBlank() } ?: return null
            return s.takeIf { it.length <= max }
        }

        /** Returns null rather than throwing on a document the UI cannot trust. */
        public fun of(json: JsonElement?): RunLog? {
            if (get(json, "schema").string != SCHEMA) return null
            val jl = get(json, "lines").array ?: return null
            // The array's size is checked before lines are dropped. mapNotNull can only shrink the
            // list, so the constructor's bound still holds.
            if (jl.size > MAX_LINES) return null
            // A line with an unknown kind or mark, blank or overlong text, or a missing or
            // negative t is skipped, and the rest of the log still loads.
            val lines = jl.mapNotNull { j ->
                val kind = LogKind.of(get(j, "kind").string) ?: return@mapNotNull null
                val mark = LogMark.of(get(j, "mark").string) ?: return@mapNotNull null
                val words = text(get(j, "text"), 2000) ?: return@mapNotNull null
                val t = get(j, "t").long?.takeIf { it >= 0 } ?: return@mapNotNull null
                LogLine(
                    kind, text(get(j, "at"), 40), t, words, mark,
                    n = get(j, "n").long?.takeIf { it >= 1 } ?: 1,
                )
            }
            val jitem = get(json, "item")
            // The item is null unless id, number and space are all present. A missing ref reads
            // "#" plus the number, for example "#42".
            val item = jitem.let {
                val id = get(it, "id").string ?: return@let null
                val number = get(it, "number").long ?: return@let null
                val space = get(it, "space").string ?: return@let null
                LogItem(
                    id = id, number = number,
                    ref = text(get(it, "ref"), 20) ?: "#$number",
                    space = space, title = text(get(it, "title"), 300) ?: "",
                    personal = get(it, "personal").bool == true,
                )
            }
            val counts = get(json, "counts")
            // The snake_case spelling wins when both spellings are present. A JSON null under it
            // falls through to the camelCase one.
            val tob = field(json, "taken_over", "takenOver")
            val resolution = get(json, "outcome")
            // Any work other than "run" or "session" becomes "item", so the constructor's check
            // cannot fail on server input. Missing or negative counts fall back to counting the
            // parsed lines.
            val log = RunLog(
                item = item,
                work = get(json, "work").string?.takeIf { it == "run" || it == "session" } ?: "item",
                forOwner = field(json, "for_owner", "forOwner").bool == true,
                live = get(json, "live").bool == true,
                ownerName = text(field(json, "owner_name", "ownerName"), 200),
                stepsKeptPrivate = field(json, "steps_kept_private", "stepsKeptPrivate").bool == true,
                lines = lines,
                earlier = get(json, "earlier").int?.takeIf { it >= 0 } ?: 0,
                milestones = get(counts, "milestones").int?.takeIf { it >= 0 }
                    ?: lines.count { it.kind == LogKind.MILESTONE },
                steps = get(counts, "steps").int?.takeIf { it >= 0 } ?: lines.count { it.kind == LogKind.STEP },
                takenOver = text(get(tob, "by"), 200)?.let {
                    LogTakenOver(it, text(get(tob, "at"), 40)?.let(ChiefTime::date))
                },
                outcome = text(get(resolution, "text"), 20000)?.let { words ->
                    LogOutcome(words, (get(resolution, "evidence").array ?: emptyList())
                        .mapNotNull { text(it, 2000) }.take(MAX_EVIDENCE))
                },
                watchers = text(get(json, "watchers"), 1000),
            )
            check(ContractKind.POSTCONDITION, log.lines.size <= MAX_LINES) { "a bounded log" }
            return log
        }

        /** A duration in whole seconds as a clock: `M:SS`, or `H:MM:SS` past an hour. */
        public fun clockWords(seconds: Long): String {
            pre(seconds >= 0) { "whole seconds" }
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            val s = seconds % 60
            val out = buildString {
                // For example, 59 gives "0:59" and 3725 gives "1:02:05". Minutes are padded only
                // when hours lead.
                if (h > 0) append("$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}")
                else append("$m:${s.toString().padStart(2, '0')}")
            }
            check(ContractKind.POSTCONDITION, out.matches(Regex("^\\d+(?::\\d\\d){1,2}$"))) { "a clock" }
            return out
        }

        /**
         * Builds a log from a plan's steps and its milestone, keeping the last [MAX_LINES] lines.
         *
         * When [inProgress], the newest step is marked as work; with no steps, the milestone is.
         */
        public fun fromSteps(steps: List<String>, milestone: String?, inProgress: Boolean): RunLog {
            pre(steps.size <= MAX_LINES) { "a bounded list of steps" }
            // Blank steps are removed before indexing, so the WORK mark lands on the last
            // non-blank step.
            val all = steps.filter { it.isNotBlank() }
            val m = milestone?.takeIf { it.isNotBlank() }
            val marks = (listOfNotNull(m)).mapIndexed { i, text ->
                LogLine(LogKind.MILESTONE, null, 0, text, if (inProgress && i == 0 && all.isEmpty()) LogMark.WORK else LogMark.DONE)
            } + all.mapIndexed { i, text ->
                LogLine(LogKind.STEP, null, 0, text, if (inProgress && i == all.size - 1) LogMark.WORK else LogMark.DONE)
            }
            // takeLast keeps the newest lines. With 200 steps plus a milestone, the milestone at
            // the front is dropped, and the counts below are taken from what was kept.
            val kept = marks.takeLast(MAX_LINES)
            return RunLog(
                item = null, work = "run", forOwner = true, live = inProgress, ownerName = null,
                stepsKeptPrivate = false, lines = kept, earlier = 0,
                milestones = kept.count { it.kind == LogKind.MILESTONE },
                steps = kept.count { it.kind == LogKind.STEP },
                takenOver = null, outcome = null,
            )
        }

        private const val SCHEMA: String = "chief-run-log/v1"
        private const val MAX_LINES: Int = 200
        private const val MAX_EVIDENCE: Int = 10

        /** The most lines a phone shows before it folds the rest. */
        private const val FULL_VIEW_CAP: Int = 3
    }
}
