/*
 * Decodes the server's description of one run into a value object. `of` reads everything from the
 * nested `run` object. The whole run is dropped when its id is too long or its status is unknown.
 * Other fields are filtered one by one, so a bad optional field is lost alone. The constructor
 * checks only that the id is non-empty. `equals`, `hashCode` and `toString` cover all ten fields,
 * so two runs match only when their lines and answer objects match too.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Where a run is, according to the server. */
class AuthorRun(
    val runId: String,
    val status: RunStatus,
    val live: Boolean,
    val startedAt: Instant?,
    val lines: List<RunLine>,

    /** The run's answer object, when it is one. */
    val answer: JsonElement?,
    val capId: String?,

    /** The run this one followed up, when it did. */
    val continues: String?,

    /** The device that picked this run up, when it did. */
    val pickedUpBy: String?,
    val tool: String?,
) {
    /** Holds for any decoded run; enforced here. */
    init {
        // `of` already filters ids through `ChatJson.text`, so this guards direct construction
        // with an empty id.
        pre(runId.isNotEmpty()) { "a run has an id" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthorRun) return false
        return runId == other.runId &&
            status == other.status &&
            live == other.live &&
            startedAt == other.startedAt &&
            lines == other.lines &&
            answer == other.answer &&
            capId == other.capId &&
            continues == other.continues &&
            pickedUpBy == other.pickedUpBy &&
            tool == other.tool
    }

    /**
     * Hashes the same ten fields `equals` compares, each null counting as 0, so runs that are
     * equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = runId.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + live.hashCode()
        result = 31 * result + (startedAt?.hashCode() ?: 0)
        result = 31 * result + lines.hashCode()
        result = 31 * result + (answer?.hashCode() ?: 0)
        result = 31 * result + (capId?.hashCode() ?: 0)
        result = 31 * result + (continues?.hashCode() ?: 0)
        result = 31 * result + (pickedUpBy?.hashCode() ?: 0)
        result = 31 * result + (tool?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "AuthorRun(runId=$runId, status=$status, live=$live, startedAt=$startedAt, lines=$lines, answer=$answer, capId=$capId, continues=$continues, pickedUpBy=$pickedUpBy, tool=$tool)"

    companion object {
        /**
         * Decodes a run.
         *
         * Returns `null` when the run ID is missing or longer than 40, or
         * when the status is not a known one.
         */
        fun of(answer: JsonElement): AuthorRun? {
            // All later reads go through this nested object rather than the top-level reply.
            val run = get(answer, "run")
            // An id of 41 characters makes the whole result null. Compare `pickedUpBy`, where the
            // same 40-character cap only drops that one field.
            val runId = ChatJson.text(get(run, "runId"))?.takeIf { it.length <= 40 } ?: return null
            // An unrecognised status string also discards the whole run, because `RunStatus.of`
            // returns null.
            val status = RunStatus.of(get(run, "status").string) ?: return null
            // An entry without readable text is skipped rather than failing the run, and a missing
            // `lines` array yields an empty list. The tone is passed to `RunTone.of` as a possibly
            // null string.
            val lines = get(run, "lines").array
                ?.mapNotNull { element ->
                    ChatJson.text(get(element, "text"))?.let { RunLine(it, RunTone.of(get(element, "tone").string)) }
                }
                ?: emptyList()
            // `live` is true only when the flag reads as exactly true, so a missing flag means
            // false. `answer` is kept only when it is a JSON object, so arrays and primitives
            // become null.
            return AuthorRun(
                runId = runId,
                status = status,
                live = get(run, "live").bool == true,
                startedAt = ChatJson.date(get(run, "startedAt")),
                lines = lines,
                answer = get(run, "answer")?.takeIf { it is JsonObject },
                capId = ChatJson.text(get(run, "capId")),
                continues = ChatJson.text(get(run, "continues")),
                pickedUpBy = ChatJson.text(get(run, "pickedUpBy"))?.takeIf { it.length <= 40 },
                tool = ChatJson.text(get(run, "tool")),
            )
        }
    }
}
