package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One run as the runs list shows it.
 */
class ListedRun(
    /** The run id. */
    val runId: String,
    /** Where the run finished, or stands. */
    val status: RunStatus,
    /** True when the row is marked live. */
    val live: Boolean,
    /** The ask it was made for. */
    val request: String,
    /** When it was made. */
    val startedAt: Instant,
    /** The latest line, or null. */
    val lastLine: String?,
    /** The cap it is changing, or null. */
    val changing: String?,
    /** True when the row is marked as a template. */
    val template: Boolean,
    /** The tool named for the run, or null. */
    val tool: String?,
) {
    init {
        pre(runId.isNotEmpty() && request.isNotBlank()) { "a run by its id, with what was asked" }
        // of() filters out MADE and CHANGED first, so a row with either status reads as null
        // rather than failing this check.
        pre(status != RunStatus.MADE && status != RunStatus.CHANGED) {
            "a run to go back to has not made or changed its cap"
        }
    }

    /**
     * True unless the run is still running.
     */
    val waitsOnYou: Boolean
        get() = status != RunStatus.RUNNING

    companion object {
        /** Read a row; null when it has no usable id or status. */
        fun of(row: JsonElement): ListedRun? {
            // An id longer than 40 characters drops the whole row. A changing value over 40
            // characters only becomes null.
            val runId = ChatJson.text(row["runId"])?.takeIf { it.length <= 40 } ?: return null
            val status = RunStatus.of(row["status"].string)
                ?.takeUnless { it == RunStatus.MADE || it == RunStatus.CHANGED }
                ?: return null
            // A missing request becomes "A cap" and a missing date becomes Instant.EPOCH. A live
            // or template flag that is absent or unreadable counts as false.
            return ListedRun(
                runId = runId,
                status = status,
                live = row["live"].bool == true,
                request = ChatJson.text(row["request"]) ?: "A cap",
                startedAt = ChatJson.date(row["startedAt"]) ?: Instant.EPOCH,
                lastLine = ChatJson.text(row["lastLine"]),
                changing = ChatJson.text(row["changing"])?.takeIf { it.length <= 40 },
                template = row["template"].bool == true,
                tool = ChatJson.text(row["tool"]),
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListedRun) return false
        // Every field takes part, so two reads of the same row compare equal only when nothing
        // shown has changed.
        return runId == other.runId &&
            status == other.status &&
            live == other.live &&
            request == other.request &&
            startedAt == other.startedAt &&
            lastLine == other.lastLine &&
            changing == other.changing &&
            template == other.template &&
            tool == other.tool
    }

    /**
     * Uses the same fields as equals, so equal rows hash alike. A null field adds 0 at its step.
     */
    override fun hashCode(): Int {
        var result = runId.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + live.hashCode()
        result = 31 * result + request.hashCode()
        result = 31 * result + startedAt.hashCode()
        result = 31 * result + (lastLine?.hashCode() ?: 0)
        result = 31 * result + (changing?.hashCode() ?: 0)
        result = 31 * result + template.hashCode()
        result = 31 * result + (tool?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ListedRun(runId=$runId, status=$status, live=$live, request=$request, startedAt=$startedAt, " +
            "lastLine=$lastLine, changing=$changing, template=$template, tool=$tool)"
}
