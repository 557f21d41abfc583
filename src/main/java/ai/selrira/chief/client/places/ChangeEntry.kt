package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** One change. The stream names the scope, the kind names what happened. */
data class ChangeEntry(
    val stream: String,
    val kind: String,
    val refId: String?,
    val at: String,
) {
    init {
        pre(stream.length in 1..300 && kind.length in 1..100) { "a bounded stream and kind" }
        // refId is kept exactly as given; of lowercases it before constructing.
        pre(refId == null || ChatApi.isUuid(refId)) { "a change names its thing by UUID, or nothing" }
    }

    /** The conversation this change is inside, if any. */
    val conversation: String? get() = scoped("conversation:")

    /** The space this change is inside, if any. */
    val space: String? get() = scoped("space:")

    /** The Space this Work change is inside, if any. */
    val workSpace: String? get() = scoped("work:space:")

    /** The turn this change is inside, if any. */
    val turn: String? get() = if (stream.startsWith("turn:") && stream.length > "turn:".length) stream.substring("turn:".length).lowercase() else null

    /**
     * Only a UUID after the prefix counts, and it comes back lowercased. A stream such as
     * "work:space:<uuid>" does not start with "space:", so space stays null for it.
     */
    fun scoped(prefix: String): String? {
        if (!stream.startsWith(prefix)) return null
        val id = stream.substring(prefix.length).lowercase()
        return if (ChatApi.isUuid(id)) id else null
    }

    companion object {
        fun of(value: JsonElement): ChangeEntry? {
            val stream = value["stream"].string ?: return null
            val kind = value["kind"].string ?: return null
            val rawRef = value["ref_id"]
            val refId =
                when (rawRef) {
                    null,
                    JsonNull,
                    -> null
                    else -> {
                        // A ref_id that is present but not a UUID string drops the whole entry,
                        // not just the ref.
                        val raw = rawRef.string ?: return null
                        raw.lowercase().takeIf { ChatApi.isUuid(it) } ?: return null
                    }
                }
            // A missing or over-long at becomes empty instead of rejecting the entry.
            val at = value["at"].string?.takeIf { it.length <= 64 } ?: ""
            // Out-of-range stream or kind returns null here, so the init checks do not throw for
            // decoded rows.
            return if (stream.length !in 1..300 || kind.length !in 1..100) null else ChangeEntry(stream, kind, refId, at)
        }
    }
}
