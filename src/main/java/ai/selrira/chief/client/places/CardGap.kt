package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A gap that still needs the owner — one sentence, what it is, and the fix when there is one. */
data class CardGap(
    private val id: Int,
    private val need: String,
    val machine: String?,
    private val deviceId: String?,
    private val app: String?,
    val words: String,
    val link: Link?,
) {
    init {
        pre(words.isNotEmpty()) { "a gap has words" }
        // Repeats the check list() applies, so a gap built directly cannot carry a URL that list()
        // would reject.
        pre(link == null || allowed(link.url)) { "a link a needs card may open" }
    }

    /** The fix, when the gap names one: a macOS permission that an app needs. */
    val grant: String?
        get() = grantOf(need, app, link?.url)

    /** A link the card may open, with its button label and the device it belongs to. */
    data class Link(val url: String, val label: String, private val deviceId: String?)

    companion object {
        /** A device id: a UUID in text. */
        private val UUID_TEXT = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        /** The only System Settings panes a card may open. */
        private val PANES =
            setOf(
                "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_ScreenCapture",
            )
        /** A thread is named as `codex://threads/<id>` for a real one, or
         * `codex://threads/new?path=<folder>` for one not started yet, where the folder is an
         * absolute, percent-encoded path. */
        private val THREAD = Regex("^codex://threads/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        // The path must start with an encoded slash (%2F), so the folder is absolute. After that,
        // only unreserved characters and percent escapes are allowed, so a raw slash, "?", "&" or
        // "#" never matches.
        private val FOLDER = Regex("^codex://threads/new\\?path=%2[Ff](?:[A-Za-z0-9._~!*()-]|%[0-9A-Fa-f]{2})*$")
        fun allowed(url: String): Boolean =
            url.length <= 2_000 && (url in PANES || THREAD.matches(url) || FOLDER.matches(url))

        fun list(element: JsonElement?): List<CardGap> {
            // Non-objects are skipped before the cap of 32, and gaps without usable words after
            // it, so fewer than 32 may come back even when more were sent.
            val gaps =
                (element.array ?: emptyList()).filter { it.obj != null }.take(32).mapIndexedNotNull { i, g ->
                    val words = ChatJson.text(get(g, "words"))?.takeIf { it.length <= 600 } ?: return@mapIndexedNotNull null
                    // An id that is not a UUID becomes null, and a valid one is lowercased so ids
                    // compare equal regardless of case.
                    val deviceId = device(get(g, "deviceId") ?: get(g, "device_id"))
                    val link =
                        get(g, "link")
                            ?.takeIf { it.obj != null }
                            ?.let { l ->
                                get(l, "url").string
                                    ?.takeIf(::allowed)
                                    ?.let { url ->
                                        val named =
                                            ChatJson.text(get(l, "label"))
                                                ?.takeIf { it.length <= 80 }
                                        // Without a label of its own, the button is named after the URL's scheme.
                                        val label = named
                                            ?: if (url.startsWith("codex:")) "Open ChatGPT" else "Open System Settings"
                                        // A link without a valid device id of its own takes the
                                        // gap's.
                                        Link(url, label, device(get(l, "deviceId") ?: get(l, "device_id")) ?: deviceId)
                                    }
                            }
                    // The index is the position among the first 32 objects, so a gap dropped for
                    // its words leaves a hole in the numbering.
                    CardGap(
                        i,
                        ChatJson.text(get(g, "need")) ?: "unknown",
                        ChatJson.text(get(g, "machine"))?.takeIf { it.length <= 80 },
                        deviceId,
                        ChatJson.text(get(g, "app"))?.takeIf { it.length <= 40 },
                        words,
                        link,
                    )
                }
            check(ContractKind.POSTCONDITION, gaps.size <= 32) { "at most 32 gaps" }
            return gaps
        }
        /** A device id, lowercased, when the text is a UUID. */
        private fun device(element: JsonElement?): String? =
            ChatJson.text(element)?.takeIf(UUID_TEXT::matches)?.lowercase()

        /** Pure: the words for the permission a gap's link opens, or null. */
        fun grantOf(
            need: String,
            app: String?,
            url: String?,
        ): String? {
            // Only a computer_use gap whose link is a System Settings URL with a query gets words.
            // A codex: link never does.
            if (need != "computer_use" || url == null || !url.startsWith("x-apple.systempreferences:") || "?" !in url) {
                return null
            }
            // A missing app, "ChatGPT" or "Chief" is named "Codex Computer Use". For example, app
            // "Terminal" with Privacy_ScreenCapture gives "Terminal needs Screen Recording".
            val words = ((app?.let { if (it == "ChatGPT" || it == "Chief") null else it }) ?: "Codex Computer Use") +
                " needs " + when (url.substringAfter("?")) {
                    "Privacy_Accessibility" ->
                        "Accessibility"
                    "Privacy_ScreenCapture" ->
                        "Screen Recording"
                    else ->
                        "a macOS permission"
                }
            check(ContractKind.POSTCONDITION, words.isNotEmpty()) { "words naming the app" }
            return words
        }
    }
}
