package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One takeaway line as read from the wire. viewKey names the line and always starts
 * with "takeaways:"; change is either "new", "reworded" or absent.
 */
class TakeawayLine(
    val viewKey: String,
    val lineId: String?,
    val text: String,
    val corrected: Boolean,
    val fromSessionOn: String?,
    val correctedOn: String?,
    val outside: Boolean,
    val sources: LineSources?,
    val change: String?,
) {
    init {
        // "of" already meets this through its prefix check; this guard covers direct construction.
        pre(viewKey.length > 0) { "a line names its view" }
    }

    companion object {
        /**
         * Returns null, dropping the line, when viewKey is missing, lacks the "takeaways:" prefix
         * or is longer than 512 chars, or when text is missing. Other fields become null instead:
         * a non-UUID lineId, an empty date, or any change other than "new" or "reworded".
         */
        fun of(value: JsonElement): TakeawayLine? {
            val key = value["viewKey"].string
                ?.takeIf { it.startsWith("takeaways:") && it.length <= 512 } ?: return null
            return TakeawayLine(
                viewKey = key,
                lineId = value["lineId"].string?.takeIf { ProjectKeys.isUuid(it) },
                text = value["text"].string ?: return null,
                corrected = value["corrected"].bool == true,
                fromSessionOn = value["fromSessionOn"].string?.takeIf { it.isNotEmpty() },
                correctedOn = value["correctedOn"].string?.takeIf { it.isNotEmpty() },
                outside = value["outside"].bool == true,
                sources = LineSources.of(value),
                change = value["change"].string?.takeIf { it == "reworded" || it == "new" },
            )
        }

        /** Client-side check for correction text: rejects blank, padded, control-character
         *  or oversized text. */
        fun fitsCorrection(text: String): Boolean =
            text.isNotBlank() && text == text.trim() && text.codePointCount(0, text.length) <= 2000 &&
                text.none { it.code < 0x20 || it.code == 0x7f }
    }
}
