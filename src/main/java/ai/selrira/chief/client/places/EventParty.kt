package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One party an event involves. */
class EventParty(
    val id: String,
    val name: String?,
    private val label: String?,
) {
    init {
        // A non-empty id keeps title from ever being empty when name and label are both null.
        pre(id.isNotEmpty()) { "a party has an id" }
    }

    /** The party's name, falling back to its label, then its id. */
    val title: String get() = name ?: label ?: id

    companion object {
        /** Decode one party, or null when it carries no id. */
        fun of(element: JsonElement?): EventParty? {
            // A party without a readable id is skipped here instead of failing the init check.
            val id = ChatJson.text(element["id"]) ?: return null
            return EventParty(id = id, name = element["name"]?.string, label = element["label"]?.string)
        }
    }
}
