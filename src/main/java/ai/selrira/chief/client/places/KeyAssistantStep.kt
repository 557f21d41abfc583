package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * Where the assistant's half stands: what it says, what it is waiting for if anything, and whether
 * the key exists yet.
 */
data class KeyAssistantStep(
    val assistantId: String,
    val said: List<String>,
    val pending: Pending?,
    /** The key now exists and connects — the card's end state. */
    val connected: Boolean,
    /** A page to open, when there is one that is a web page. */
    val openUrl: String?,
) {
    init {
        pre(assistantId.isNotEmpty(), { "the assistant's conversation" })
    }

    /** What the assistant is waiting for, worded for the one who can do it. */
    sealed class Pending {
        /** A question the assistant has for the person. */
        data class Question(val question: String) : Pending()

        /** Something to do on Chief's page, worded in [line]. */
        data class OnPage(val line: String) : Pending()

        /** It stopped, with the failure to show. */
        data class Retry(val message: String) : Pending()

    }

    companion object {
        /**
         * Returns null only when the assistant has no id. Every other field falls back to a
         * default wording, an empty list or null, so a partial answer still gives a step.
         */
        fun of(answer: JsonElement): KeyAssistantStep? {
            val a = answer["assistant"]
            val id = ChatJson.text(a["id"]) ?: return null
            // Lines from the person are dropped, so said holds only the assistant's side. A
            // missing lines array gives an empty list.
            val said = (a["lines"].array ?: emptyList())
                .filterNot { it["who"].string == "person" }
                .mapNotNull { ChatJson.text(it["text"]) }
            val p = a["pending"]
            // A pending without a kind means nothing is awaited. An unrecognised kind is not
            // dropped: it becomes a general sign-in line on Chief's page.
            val pending = when (p["kind"].string) {
                null -> null
                "question" -> Pending.Question(ChatJson.text(p["question"]) ?: "It has a question for you.")
                "sign_in" -> Pending.OnPage(
                    "Sign in to ${ChatJson.text(p["host"]) ?: "the service"} on Chief's page to go on.",
                )
                "secret" -> Pending.OnPage(
                    "It needs your ${ChatJson.text(p["label"]) ?: "secret"}, given on Chief's page.",
                )
                "connector" -> Pending.OnPage(
                    "It wrote a connection for ${ChatJson.text(p["title"]) ?: "the service"}, " +
                        "for you to check and connect on Chief's page.",
                )
                "retry" -> Pending.Retry(ChatJson.text(p["message"]) ?: "It stopped.")
                else -> Pending.OnPage("Sign in on Chief's page to go on.")
            }
            // Both are needed: a "done" status with no keyId leaves the card unconnected.
            val connected = a["status"].string == "done" && ChatJson.text(a["keyId"]) != null
            // A link that KeysApi.isWebPage rejects is left out as null.
            val openUrl = answer["openUrl"].string?.takeIf { KeysApi.isWebPage(it) }
            return KeyAssistantStep(id, said, pending, connected, openUrl)
        }
    }
}
