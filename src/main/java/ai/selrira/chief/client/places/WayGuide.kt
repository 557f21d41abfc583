/*
 * Turns a JSON guide into a WayGuide. A readable "what" is the one required field. Every optional
 * part that is incomplete is dropped, and so is any link that is not a web page. Lists are
 * filtered entry by entry rather than rejected whole.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

data class WayGuide(
    val what: String,
    val steps: List<String>,
    val tokenUrl: String?,
    val tokenUrlLabel: String?,
    val alsoUrl: GuideLink?,
    val permissions: List<String>,
    val expiry: String?,
    val format: GuideFormat?,
    val commonErrors: List<GuideError>,
    val docs: String?,
) {
    companion object {
        /**
         * Returns null when "what" is absent or ChatJson.text cannot read it. Every other field
         * falls back to null or an empty list, so a partial guide still loads.
         */
        fun of(json: JsonElement?): WayGuide? {
            val what = ChatJson.text(get(json, "what")) ?: return null
            // The format object is read once, and a GuideFormat is built only when both its
            // pattern and its words are readable.
            val format = get(json, "format")
            return WayGuide(
                what = what,
                steps = strings(get(json, "steps")),
                tokenUrl = get(json, "tokenUrl").string
                    ?.takeIf { KeysApi.isWebPage(it) },
                tokenUrlLabel = get(json, "tokenUrlLabel").string,
                alsoUrl = alsoUrl(get(json, "alsoUrl")),
                permissions = strings(get(json, "permissions")),
                expiry = get(json, "expiry").string,
                format = ChatJson.text(get(format, "pattern"))
                    ?.let { pattern ->
                        ChatJson.text(get(format, "words"))?.let { GuideFormat(pattern, it) }
                    },
                commonErrors = get(json, "commonErrors").array.orEmpty().mapNotNull { row ->
                    val error = ChatJson.text(get(row, "error")) ?: return@mapNotNull null
                    // A row missing either error or means is skipped, so commonErrors keeps only
                    // complete pairs.
                    val means = ChatJson.text(get(row, "means")) ?: return@mapNotNull null
                    GuideError(error, means)
                },
                docs = get(json, "docs").string?.takeIf { KeysApi.isWebPage(it) },
            )
        }

        /**
         * The extra link, offered only when it has a label and its url is a web page.
         */
        private fun alsoUrl(json: JsonElement?): GuideLink? {
            val label = ChatJson.text(get(json, "label")) ?: return null
            val url = get(json, "url").string
                ?.takeIf { KeysApi.isWebPage(it) }
                ?: return null
            return GuideLink(label, url)
        }

        /**
         * Entries that ChatJson.text cannot read are dropped, and an absent array gives an empty
         * list.
         */
        private fun strings(json: JsonElement?): List<String> =
            json.array.orEmpty().mapNotNull { ChatJson.text(it) }
    }
}
