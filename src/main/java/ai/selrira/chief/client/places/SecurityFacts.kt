package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * Plain-language facts about the current security posture, each one optional.
 */
data class SecurityFacts(
    val joins: String?,
    val reaches: String?,
    val acts: String?,
    val comesIn: String?,
) {
    /** Label and text for each fact present, in order (absent facts omitted). */
    fun lines(): List<Pair<String, String>> = listOfNotNull(
        joins?.let { "Joins in" to it },
        reaches?.let { "Reaches" to it },
        acts?.let { "Acts" to it },
        comesIn?.let { "Comes in" to it },
    )

    companion object {
        // Each key is read on its own, so an absent fact leaves only that field null, and lines()
        // then drops it while the others still show.
        fun of(element: JsonElement?) = SecurityFacts(
            joins = ChatJson.text(element["joins"]),
            reaches = ChatJson.text(element["reaches"]),
            acts = ChatJson.text(element["acts"]),
            comesIn = ChatJson.text(element["comesIn"]),
        )
    }
}
