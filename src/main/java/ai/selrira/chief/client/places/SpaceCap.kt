/*
 * Holds one cap as shown in a space, built from a server JSON object by `of`. `of` returns null
 * only when `capId` has no text. Otherwise it fills each absent field with a default, so a sparse
 * object still yields a complete cap. The init block requires a non-empty id and title and a
 * non-negative turn count.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

data class SpaceCap(
    val id: String,
    val title: String,
    val label: String?,
    val broughtBy: SpacePersonRef,
    val yours: Boolean,
    val canRemove: Boolean,
    val state: String,
    val live: Boolean,
    val low: Boolean,
    val turnsLeft: Int?,
    val expiresAt: Instant?,
    val problem: String?,
    val givenTo: SpacePersonRef?,
    val givenUntil: Instant?,
    /** Read from the server's `publicOk`. */
    val callable: Boolean,
    /** The cap's users, keyed by capId to their title. */
    val callers: Map<String, String>,
    val supportsProgramCalls: Boolean,
    val guestsOk: Boolean,
    val mayChangeGuests: Boolean,
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a cap has an id and a title" }
        pre((turnsLeft ?: 0) >= 0) { "turns left are not negative" }
    }

    companion object {
        fun of(value: JsonElement): SpaceCap? {
            val capId = ChatJson.text(get(value, "capId")) ?: return null
            // The `for` value is kept only when it is a JSON object, and both the handoff person
            // and its `until` date are read from it.
            val handoff = get(value, "for")?.takeIf { it.obj != null }
            // Negative counts are clamped, so -3 becomes 0 and the init check holds; a missing
            // count stays null rather than 0.
            val turnsLeft = ChatJson.int(get(value, "turnsLeft"))?.let { maxOf(0, it.toInt()) }
            // Missing `live` and `supportsProgramCalls` default to true, while every other flag
            // defaults to false. A missing `broughtBy` becomes a ref with no id, named by `from`
            // or "Someone".
            return SpaceCap(
                id = capId,
                title = ChatJson.text(get(value, "title")) ?: "A cap",
                label = ChatJson.text(get(value, "label")),
                broughtBy = SpacePersonRef.of(get(value, "broughtBy"))
                    ?: SpacePersonRef(null, ChatJson.text(get(value, "from")) ?: "Someone"),
                yours = get(value, "yours").bool == true,
                canRemove = get(value, "canRemove").bool == true,
                state = ChatJson.text(get(value, "state")) ?: "active",
                live = get(value, "live").bool ?: true,
                low = get(value, "low").bool == true,
                turnsLeft = turnsLeft,
                expiresAt = ChatJson.date(get(value, "expiresAt")),
                problem = ChatJson.text(get(value, "problem")),
                givenTo = SpacePersonRef.of(handoff),
                givenUntil = ChatJson.date(get(handoff, "until")),
                callable = get(value, "publicOk").bool == true,
                callers = get(value, "usedBy").array
                    ?.mapNotNull { u ->
                        val id = ChatJson.text(get(u, "capId")) ?: return@mapNotNull null
                        // Entries without a capId or a title are dropped. Because `toMap` keeps
                        // the last pair for a key, a repeated capId keeps its final title.
                        ChatJson.text(get(u, "title"))?.let { t -> id to t }
                    }?.toMap() ?: emptyMap(),
                // Missing defaults to true.
                supportsProgramCalls = get(value, "supportsProgramCalls").bool ?: true,
                guestsOk = get(value, "guestsOk").bool == true,
                mayChangeGuests = get(value, "mayChangeGuests").bool == true,
            )
        }
    }
}
