package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * One planned switch change made plain: the switch it flips, the label the switch carries,
 * where it goes ([to]), whether it opens something, and [words] saying what that means.
 */
data class SecurityChange(val switchId: String, val label: String, val to: Boolean, val opens: Boolean, val words: String) {
    companion object {
        fun of(value: JsonElement): SecurityChange? {
            // A change with no label text yields null; every other field falls back to empty or
            // false.
            val label = ChatJson.text(value["label"]) ?: return null
            // to and opens are true only when the field is literally true, so missing or
            // non-boolean values read as false.
            return SecurityChange(
                switchId = ChatJson.text(value["switch"]).orEmpty(),
                label = label,
                to = value["to"].bool == true,
                opens = value["opens"].bool == true,
                words = ChatJson.text(value["words"]).orEmpty(),
            )
        }
    }
}
