package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * One offer: the summary, what it does, what it does not.
 */
data class CapOffer(val summary: String, val does: List<String>, val limits: List<String>) {
    /**
     * summary defaults to an empty string. List entries that are not text are dropped, so either
     * list may come back empty.
     */
    companion object {
        /** Totalizes over any element -- a missing summary or list degrades, never throws. */
        fun of(element: JsonElement?): CapOffer = CapOffer(
            summary = ChatJson.text(element["summary"]) ?: "",
            does = (element["does"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
            limits = (element["limits"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
        )
    }
}
