/*
 * Picks at most four recent rows from a JSON array. It scans only the first 20 items, skips
 * malformed ones, drops repeated ids and keeps the earliest four rows that remain.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

public data class SpaceRecent(val id: String, val words: String, val by: String?, val at: Instant) {
    init {
        pre(id.isNotEmpty() && words.isNotEmpty() && (by == null || by.isNotEmpty())) { "a row with its words" }
    }

    public companion object {
        public fun list(element: JsonElement?): List<SpaceRecent>? {
            val items = element.array ?: return null
            val seen = mutableSetOf<String>()
            val recents = items.take(20)
                .mapNotNull { item ->
                    val id = ChatJson.text(item["id"])?.take(80) ?: return@mapNotNull null
                    val words = ChatJson.text(item["words"])?.take(600) ?: return@mapNotNull null
                    val at = ChatJson.date(item["at"]) ?: return@mapNotNull null
                    SpaceRecent(id, words, ChatJson.text(item["by"])?.take(80), at)
                }
                .filter { seen.add(it.id) }
            val out = recents.take(4)
            check(ContractKind.POSTCONDITION, out.size <= 4) { "at most four rows" }
            return out
        }
    }
}
