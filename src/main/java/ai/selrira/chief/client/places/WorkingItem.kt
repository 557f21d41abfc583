/*
 * Parses one Working tray activity from JSON. `of` returns null when no title can be read.
 * Otherwise each text field is read through OverviewRead.words with its own limit. The path falls
 * back to /agents/sessions when it is missing, and the status falls back to BEFORE.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * One concrete tray activity carried by the Working projection.
 */
class WorkingItem(
    val isRun: Boolean,
    val title: String,
    val detail: String?,
    val runId: String?,
    val path: String,
    val contextId: String?,
    val name: String?,
    val harness: String?,
    val status: StatusWords?,
    val doing: String?,
) {
    companion object {
        @JvmField
        val BEFORE = StatusWords("Working", StatusTone.OK)
        /**
         * A missing status reads as BEFORE, and a status that is not an object yields null. Only
         * an object is passed on to StatusWords.of.
         */
        fun statusIn(value: JsonElement): StatusWords? {
            val s = value["status"] ?: return BEFORE
            s.obj ?: return null
            return StatusWords.of(s)
        }

        fun of(value: JsonElement): WorkingItem? {
            // When the title cannot be read, the function returns null and no item is built.
            val title = OverviewRead.words(value["title"], 300) ?: return null
            val kind = value["kind"].string
            // Only non-run items carry a context, and only when it is a UUID.
            val contextId = if (kind != "run") {
                OverviewRead.words(value["contextId"], 64)?.takeIf { AgentsPlaceApi.isUuid(it) }
            } else {
                null
            }
            // isRun is true only when kind is exactly "run". Any other kind, or no kind at all,
            // counts as a non-run item.
            return WorkingItem(
                isRun = kind == "run",
                title = title,
                detail = OverviewRead.words(value["detail"], 1000),
                runId = OverviewRead.words(value["runId"], 64),
                path = OverviewRead.words(value["path"], 300) ?: "/agents/sessions",
                contextId = contextId,
                name = OverviewRead.words(value["name"], 80),
                harness = OverviewRead.words(value["harness"], 80),
                status = statusIn(value),
                doing = OverviewRead.words(value["doing"], 300),
            )
        }
    }
}
