/*
 * Reads one cap from a JSON node into a SpaceBuiltCap, checked on construction, with defaults
 * filled in for absent fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * One cap attached to the place.
 */
data class SpaceBuiltCap(
    val id: String,
    val title: String,
    val label: String?,
    val state: String,
    val calls: List<String>,
    val proxyId: String?,
) {
    /**
     * of() defaults a missing title to "A cap", so an absent title never trips this check.
     */
    init { pre(id.isNotEmpty() && title.isNotEmpty()) { "a cap has an id and a title" } }

    companion object {
        fun of(v: JsonElement): SpaceBuiltCap? {
            // A node without a text capId gives null rather than a cap.
            val id = ChatJson.text(v.get("capId")) ?: return null
            // An absent state reads as "active", and entries in calls that are not text are
            // dropped.
            return SpaceBuiltCap(
                id,
                ChatJson.text(v.get("title")) ?: "A cap",
                ChatJson.text(v.get("label")),
                ChatJson.text(v.get("state")) ?: "active",
                v.get("calls").array.orEmpty().mapNotNull { ChatJson.text(it) },
                ChatJson.text(v.get("proxyId")),
            )
        }
    }
}
