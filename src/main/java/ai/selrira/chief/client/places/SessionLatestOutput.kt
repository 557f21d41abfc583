/*
 * Reads Core's answer about a session's latest output into a value: missing text becomes an empty
 * string, while a state that cannot be read throws ChiefError, so callers get either a row with a
 * state or an error.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/**
 * Only state is required; snapshotWords comes from the answer's nested coverage.snapshot, and
 * readAt stays null when no date reads.
 */
public data class SessionLatestOutput(public val text: String, public val state: String, public val snapshotWords: String?, public val readAt: Instant?) {
    public companion object {
        /**
         * Reads a session's latest output from Core's answer; an answer without a state
         * is unreadable.
         */
        public fun of(answer: JsonElement): SessionLatestOutput =
            SessionLatestOutput(
                text = answer["text"].string ?: "",
                state = ChatJson.text(answer["state"]) ?: throw ChiefError.unreadable("chief_session_ask"),
                snapshotWords = ChatJson.text(answer["coverage"]["snapshot"]),
                readAt = ChatJson.date(answer["readAt"]),
            )
    }
}
