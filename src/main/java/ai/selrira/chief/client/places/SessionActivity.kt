/*
 * Maps a session's activity, read from JSON, onto an enum whose line gives the words shown for it
 * on a session page.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What a session is doing; [line] says it on a session page. */
enum class SessionActivity(val raw: String, val line: String?) {
    WORKING("working", "Working"),
    NEEDS_INPUT("needs_input", "Waiting for your answer"),
    NEEDS_APPROVAL("needs_approval", "Waiting for your approval"),
    IDLE("idle", "Idle"),
    BACKGROUND("background", "Working in the background"),
    UNKNOWN("unknown", null);

    companion object {
        /**
         * When value.string is null the result is null, while an unlisted string such as "paused"
         * gives UNKNOWN, which has no line.
         */
        fun of(value: JsonElement?): SessionActivity? = value.string?.let { raw -> entries.firstOrNull { it.raw == raw } ?: UNKNOWN }
    }
}
