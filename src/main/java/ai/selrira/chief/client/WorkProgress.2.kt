package ai.selrira.chief.client

import java.time.Instant

import kotlinx.serialization.json.JsonElement

// Progress times before the epoch or after this bound are rejected.
internal val progressTimeLimit: Instant = Instant.ofEpochMilli(8_640_000_000_000_000L)

/**
 * Returns null both for unreadable dates and for dates outside the allowed range.
 */
internal fun progressDate(element: JsonElement?): Instant? {
    val instant = ChatJson.date(element) ?: return null
    if (instant < Instant.EPOCH || instant > progressTimeLimit) return null
    return instant
}
