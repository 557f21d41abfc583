package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One owner-readable request detail. The pairing is required and both sides are bounded words. */
data class WorkRequestDetail(val label: String, val value: String) {
    init {
        // Direct construction with out-of-bound words fails this precondition, while of() returns
        // null for the same input.
        pre(label.length in 1..80 && value.length <= 1000) { "bounded request detail words" }
    }

    companion object {
        fun of(v: JsonElement): WorkRequestDetail? {
            // A malformed detail yields null instead of an error.
            val label = ChatJson.text(v["label"])?.takeIf { it.length in 1..80 } ?: return null
            val value = ChatJson.text(v["value"])?.takeIf { it.length <= 1000 } ?: return null
            return WorkRequestDetail(label, value)
        }
    }
}
