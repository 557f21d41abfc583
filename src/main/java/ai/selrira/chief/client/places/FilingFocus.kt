package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.isNull
import kotlinx.serialization.json.JsonElement

/** Reads the focus part of a filing answer. */
object FilingFocus {
    /**
     * The burst rows of a focus answer: from `bursts.rows` when that is
     * an array, else from `bursts` itself when it is one, or null.
     */
    fun bursts(element: JsonElement?): List<BurstRow>? {
        // A missing or JSON-null bursts value gives null.
        val carried = element["bursts"]?.takeUnless { it.isNull } ?: return null
        // Rows under bursts.rows win over bursts itself; when neither is an array, the result is
        // null.
        val rows = carried["rows"]?.takeIf { it.array != null }
            ?: carried.takeIf { it.array != null }
            ?: return null
        return BurstRow.list(rows)
    }
}
