package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What keeps a run or draft waiting. [reason] is open: one this build does not name reads as
 * plainly as one it does, because the words arrive alongside. [words] says why, in the reader's
 * terms. [approvalUrl] is the page that holds an approval, only ever present when [reason] is
 * `"approval"`.
 */
data class AgentWait private constructor(
    private val reason: String,
    val words: String,
    val approvalUrl: String?,
) {
    init {
        // Words are trimmed before this check, but reason is kept exactly as sent.
        pre(reason.isNotEmpty() && words.isNotBlank()) { "a wait says why, in words" }
        pre(approvalUrl == null || reason == "approval") { "only an approval has a page" }
    }

    /**
     * Least-understood wins: a reason or words out of bounds decline the whole wait, and a page that
     * is not a plain https address is dropped.
     */
    companion object {
        fun of(element: JsonElement?): AgentWait? {
            element ?: return null
            element.obj ?: return null
            // A missing reason, or one over 40 characters, declines the whole wait rather than
            // just that field.
            val reason =
                ChatJson.text(get(element, "reason"))
                    ?.takeIf { it.isNotEmpty() && it.length <= 40 } ?: return null
            val words =
                ChatJson.text(get(element, "words"))
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it.length <= 500 } ?: return null
            val approvalUrl =
                if (reason == "approval") {
                    // A page that is not https, has whitespace or is over 2,000 characters drops
                    // only the page. The wait itself still comes back.
                    ThreadJson.text(element, "approvalUrl", "approval_url")
                        ?.takeIf { it.startsWith("https://") && it.length <= 2_000 && it.none { c -> c.isWhitespace() } }
                } else {
                    // Other reasons never carry a page, which keeps the init rule true.
                    null
                }
            return AgentWait(reason, words, approvalUrl)
        }
    }
}
