/*
 * Turns one proposal object from a JSON reply into a SpaceProposal, or returns null when the
 * object has no id. Every other field falls back to a default, so a sparse reply still gives a
 * proposal that shows as pending.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

public data class SpaceProposal(
    val id: String,
    val title: String,
    val summary: String?,
    val calls: List<String>,
    val by: SpacePersonRef,
    val status: String,
    val mayDecide: Boolean,
    val mayWithdraw: Boolean,
    val label: String?,
    private val reason: String?,
    val proxyId: String?,
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a proposal has an id and a title" }
    }

    /** For the person who decides. */
    val waitsForYou: Boolean get() = status == "pending" && mayDecide

    public companion object {
        public fun of(value: JsonElement): SpaceProposal? {
            val id = ChatJson.text(value["id"]) ?: return null
            val title = ChatJson.text(value["title"]) ?: "A cap"
            val summary = ChatJson.text(value["summary"])
            // Entries in calls that do not read as text are dropped instead of failing the whole
            // proposal.
            val calls = (value["calls"].array ?: emptyList()).mapNotNull { ChatJson.text(it) }
            // An unreadable author becomes the shared someone reference rather than dropping the
            // proposal.
            val by = SpacePersonRef.of(value["by"]) ?: SpacePersonRef.someone
            // With no status the proposal counts as pending, so it waits for its reader whenever
            // mayDecide is true.
            val status = ChatJson.text(value["status"]) ?: "pending"
            // A permission is granted only by an explicit true, and any other value means no.
            val mayDecide = value["mayDecide"].bool == true
            val mayWithdraw = value["mayWithdraw"].bool == true
            val label = ChatJson.text(value["label"])
            val reason = ChatJson.text(value["reason"])
            val proxyId = ChatJson.text(value["proxyId"])
            return SpaceProposal(id, title, summary, calls, by, status, mayDecide, mayWithdraw, label, reason, proxyId)
        }
    }
}
