package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString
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
            val key = value["viewKey"].getString()
                ?.takeIf { it.startsWith("takeaways:") && it.length <= 512 } ?: return null
            return TakeawayLine(
                viewKey = key,
                lineId = value["lineId"].getString()?.takeIf { ProjectKeys.isUuid(it) },
                text = value["text"].getString() ?: return null,
                corrected = value["corrected"].getBool() == true,
                fromSessionOn = value["fromSessionOn"].getString()?.takeIf { it.isNotEmpty() },
                correctedOn = value["correctedOn"].getString()?.takeIf { it.isNotEmpty() },
                outside = value["outside"].getBool() == true,
                sources = LineSources.of(value),
                change = value["change"].getString()?.takeIf { it == "reworded" || it == "new" },
            )
        }

        /** Client-side check for correction text: rejects blank, padded, control-character
         *  or oversized text. */
        fun fitsCorrection(text: String): Boolean =
            text.isNotBlank() && text == text.trim() && text.codePointCount(0, text.length) <= 2000 &&
                text.none { it.code < 0x20 || it.code == 0x7f }
    }
}
