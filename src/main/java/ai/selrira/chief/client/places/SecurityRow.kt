package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import kotlinx.serialization.json.JsonElement

/** One manageable account (or profile) covered by account-security. */
data class SecurityRow(
    val id: String,                       // e.g. "alpaca:paper" — the part before ':' is the switch id
    val label: String,
    val on: Boolean?,
    val value: String,
    val words: String,
    val editable: Boolean,
    val differs: Boolean,
    val was: String?,
    val reach: String?,                   // present ⇒ routes; null ⇒ derive from id
    val keyId: String?,
    val flipTo: Boolean?,
    val flipOpens: Boolean?,
    val flipWords: String?,
    val backTo: Boolean?,
    val backOpens: Boolean,
    val laterLabel: String?,
    val laterWords: String?,
) {
    /** The {reach} the switch acts on — the backend's `reach`, or parsed from the id. */
    val switchId: String get() = reach ?: id.substringBefore(':')

    companion object {
        // Returns null when id or label is missing; every other field falls back to empty text,
        // false or null, so a partial row still decodes.
        fun of(value: JsonElement): SecurityRow? {
            val id = ChatJson.text(value["id"]) ?: return null
            val label = ChatJson.text(value["label"]) ?: return null
            // If only one of reach and keyId is present, both are dropped, so switchId falls back
            // to the id prefix: "alpaca:paper" gives "alpaca".
            val reach = ChatJson.text(value["account"]["reach"])
            val keyId = ChatJson.text(value["account"]["keyId"])
            // Reach and key id are kept only when the account carries both.
            val edit = reach != null && keyId != null
            // differs, editable and backOpens read an absent flag as false, while on, flipTo and
            // backTo keep null to mean absent.
            return SecurityRow(
                id = id,
                label = label,
                on = value["on"].bool,
                value = ChatJson.text(value["value"]) ?: "",
                words = ChatJson.text(value["words"]) ?: "",
                // When `flip` is present, editability follows whether it is an object.
                editable = if (value.obj?.containsKey("flip") == true) value["flip"].obj != null else value["editable"].bool == true,
                differs = value["differs"].bool == true,
                was = ChatJson.text(value["was"]),
                reach = if (edit) reach else null,
                keyId = if (edit) keyId else null,
                flipTo = value["flip"]["to"].bool,
                flipOpens = value["flip"]["opens"].bool,
                flipWords = ChatJson.text(value["flip"]["words"]),
                backTo = value["back"]["to"].bool,
                backOpens = value["back"]["opens"].bool == true,
                laterLabel = ChatJson.text(value["later"]["label"]),
                laterWords = ChatJson.text(value["later"]["words"]),
            )
        }
    }
}
