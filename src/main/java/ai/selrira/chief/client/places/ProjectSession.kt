package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.number
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One recorded conversation, as the app files it: the person's own
 *  prompt for it ([firstPrompt], or null if there is none) and the
 *  storyline's guess at where it belongs ([filing]). */
class ProjectSession(
    /** The reading the session came from. */
    val readingKey: String,
    /** Which conversation within it. */
    private val sessionId: String,
    /** The harness that wrote it — the vocabulary of its session
     *  scope. */
    val harness: String,
    /** The machine that recorded it. */
    val machine: String?,
    /** The folder it was in. */
    val folder: String?,
    /** The session's day. */
    val day: String?,
    /** The first and last message of the conversation, as the file
     *  says them. */
    val firstAt: String?,
    val lastAt: String?,
    /** What the person asked. Null when there is none. */
    val firstPrompt: String?,
    val turns: Int,
    /** The reading's status for the session. */
    val read: String?,
    val lines: Int,
    /** Where the session is filed, or proposed to be. */
    val filing: SessionFiling,
) {
    /**
     * The decoder rejects blank ids before building, so only direct construction can fail these
     * checks.
     */
    init {
        pre(readingKey.isNotEmpty() && sessionId.isNotEmpty() && harness.isNotEmpty()) {
            "a session's day, by its reading"
        }
        pre(turns >= 0 && lines >= 0) { "counts are not negative" }
    }

    /** The session scope named by these values. */
    val sessionScope: String
        get() = "session:$harness:$sessionId"

    /** The person put it nowhere on purpose: filed by the person and
     *  under no project. */
    val keptOut: Boolean
        get() = filing.by == "person" && filing.project == null

    /** The same session with its filing forgotten, as the person's own
     *  choice. The session's own identity and reading are untouched. */
    fun filedUnderNone(): ProjectSession = ProjectSession(
        readingKey, sessionId, harness, machine, folder, day, firstAt, lastAt,
        firstPrompt, turns, read, lines,
        SessionFiling("person", filing.status, project = null, null, filing.repository, null, filing.scores),
    )

    /** Fileable only when the reading key and the whole session scope
     *  (`session:<harness>:<id>`) each fit within 620 characters. */
    val fileable: Boolean
        get() = readingKey.length <= 620 &&
            sessionScope.length <= 620

    companion object {
        fun of(value: JsonElement): ProjectSession? {
            // A blank reading key, id or harness drops the whole session rather than tripping the
            // init checks.
            val readingKey = value["readingKey"].string?.takeIf { it.isNotBlank() } ?: return null
            val sessionId = value["sessionId"].string?.takeIf { it.isNotBlank() } ?: return null
            val harness = value["harness"].string?.takeIf { it.isNotBlank() } ?: return null
            val f = value["filing"]

            // NaN and infinite numbers count as no score at all.
            fun score(v: JsonElement?): Double? = v.number?.takeIf { it.isFinite() }

            /** The candidate projects, each with the score the storyline
             *  gave. A filing with none decodes to none rather than failing. */
            val scores = f["scores"].array.orEmpty().mapNotNull { entry ->
                val r = entry["project"].string?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // An entry without a project or a finite score is skipped on its own; the other
                // candidates stay.
                score(entry["score"])?.let { r to it }
            }

            // Empty strings become null, so keptOut sees a filing with an empty project as filed
            // under none.
            val filing = SessionFiling(
                by = f["by"].string?.takeIf { it.isNotEmpty() },
                status = f["status"].string,
                project = f["project"].string?.takeIf { it.isNotEmpty() },
                projectName = f["projectName"].string?.takeIf { it.isNotBlank() },
                repository = f["repository"].string?.takeIf { it.isNotEmpty() },
                score = score(f["score"]),
                scores = scores,
            )

            // Missing counts read as zero and negative ones are clamped to zero, so the init check
            // always holds for decoded sessions.
            return ProjectSession(
                readingKey = readingKey,
                sessionId = sessionId,
                harness = harness,
                machine = value["machine"].string?.takeIf { it.isNotBlank() },
                folder = value["folder"].string?.takeIf { it.isNotBlank() },
                day = value["day"].string?.takeIf { it.isNotEmpty() },
                firstAt = value["firstAt"].string,
                lastAt = value["lastAt"].string,
                firstPrompt = value["firstPrompt"].string,
                turns = (value["turns"].int ?: 0).coerceAtLeast(0),
                read = value["reading"]["status"].string,
                lines = (value["lines"].int ?: 0).coerceAtLeast(0),
                filing = filing,
            )
        }
    }
}
