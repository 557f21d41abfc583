package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One of the ways a Space can run in full.
 *
 * @property mode Either 'sandboxed' or 'whole'.
 * @property label The mode's name, short enough for a page.
 * @property words The mode in plain words.
 * @property available When false, this mode cannot be entered now.
 * @property why Why a mode cannot be entered now, when it cannot.
 */
public data class SpaceFullMode(
    val mode: String,
    val label: String,
    val words: String,
    val available: Boolean,
    val why: String?,
) {
    public companion object {
        /** The known modes. */
        public val MODES: List<String> = listOf("sandboxed", "whole")

        /**
         * Reads one mode, or null when the value does not hold one.
         */
        public fun of(value: JsonElement): SpaceFullMode? {
            val mode = ChatJson.text(value["mode"]) ?: return null
            // An unknown mode returns null here, before the constructor's check in init would
            // reject it.
            if (mode !in MODES) return null
            val label = ChatJson.text(value["label"]) ?: return null
            // The label is cut to 60 characters before the empty check, so only an empty label is
            // dropped; words and why are cut to 600 and 400 the same way.
            val shortLabel = label.take(60)
            if (shortLabel.isEmpty()) return null
            return SpaceFullMode(
                mode = mode,
                label = shortLabel,
                words = ChatJson.text(value["words"])?.take(600).orEmpty(),
                available = value["available"].bool == true,
                why = ChatJson.text(value["why"])?.take(400),
            )
        }
    }

    init {
        // This holds for every instance, including ones built directly rather than through of().
        pre(mode in MODES && label.isNotEmpty()) { "a known way, named" }
    }
}
