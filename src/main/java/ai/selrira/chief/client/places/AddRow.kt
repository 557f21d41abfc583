/*
 * Turns one JSON row into an AddRow and checks at construction that each row has a non-empty key
 * and title and an action from a fixed set. The factory returns null when those fields are
 * missing, so callers can drop such rows, while direct construction passes bad values to the pre
 * check. Nested harness and session objects become optional members.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One row in the list. */
data class AddRow(
    val key: String,
    val title: String,
    val sub: String,
    /** A problem line, or null. */
    val problem: String?,
    val action: String,
    val label: String,
    val agent: String?,
    val harness: AddHarness?,
    val session: AddSession?,
    val url: String?,
    val held: String?,
    val outside: String?,
    val lead: Boolean,
) {
    init {
        // The same ACTIONS set gates both parsing and construction, so an action added there is
        // accepted by both.
        pre(key.isNotEmpty() && title.isNotEmpty() && action in ACTIONS) { "a keyed row with a known action" }
    }

    companion object {
        val ACTIONS = setOf("add", "name_it", "sign_in", "copy_address", "added", "change_level", "none")

        fun of(value: JsonElement): AddRow? {
            // A row without a key, a title or a known action is dropped.
            val key = ChatJson.text(value["key"]) ?: return null
            val title = ChatJson.text(value["title"]) ?: return null
            // An action outside ACTIONS, such as "delete", yields null just as a missing one does.
            val action = ChatJson.text(value["action"])?.takeIf { it in ACTIONS } ?: return null
            // A harness without a device is dropped.
            val harness = value["harness"]["id"].let { if (ChatJson.text(it) != null) AddHarness(
                ChatJson.text(value["harness"]["id"]).orEmpty(),
                ChatJson.text(value["harness"]["name"]).orEmpty(),
                ChatJson.text(value["harness"]["deviceId"]).orEmpty(),
                ChatJson.text(value["harness"]["computer"]).orEmpty(),
            ).takeIf { h -> h.deviceId.isNotEmpty() } else null }
            // A session needs only a contextId; a missing harness name becomes "session" and the
            // folder stays null.
            val session = value["session"]["contextId"].let { if (ChatJson.text(it) != null) AddSession(
                ChatJson.text(value["session"]["contextId"]).orEmpty(),
                ChatJson.text(value["session"]["harness"]) ?: "session",
                ChatJson.text(value["session"]["folder"]),
            ) else null }
            // A missing sub or label becomes an empty string, the other text fields stay null, and
            // lead is true only for a JSON true.
            return AddRow(
                key,
                title,
                ChatJson.text(value["sub"]).orEmpty(),
                ChatJson.text(value["problem"]),
                action,
                ChatJson.text(value["label"]).orEmpty(),
                ChatJson.text(value["agent"]),
                harness,
                session,
                ChatJson.text(value["url"]),
                ChatJson.text(value["held"]),
                ChatJson.text(value["outside"]),
                value["lead"].bool == true,
            )
        }
    }
}
