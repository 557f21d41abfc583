package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What the signer's assistant does in one conversation: following along and
 * the Take it on hand-off, read as one.
 */
data class ConversationAssistant(
    val followAlong: Boolean,
    /** The assistant answers on the person's behalf. Always with [words]. */
    val takesItOn: Boolean,
    val words: String?,
    val deviceId: String?,
    /** Whether automatic replies are on in this conversation. */
    val automaticReplies: Boolean,
) {
    init {
        // Take it on answers someone by their own words, so it cannot be on without them.
        pre(!takesItOn || !words.isNullOrEmpty()) { "Take it on comes with the person's words" }
    }

    override fun toString(): String =
        "ConversationAssistant(followAlong=$followAlong, takesItOn=$takesItOn," +
            " words=$words, deviceId=$deviceId, automaticReplies=$automaticReplies)"

    companion object {
        fun of(answer: JsonElement): ConversationAssistant {
            // Settings must be a JSON object, or the whole answer is unreadable.
            val settings = answer["settings"]?.takeIf { it.obj != null }
                ?: throw ChiefError.unreadable("chief_conversation_settings")
            // An empty words string counts as absent, so init sees either null or real text.
            val words = settings["words"].string
                ?.takeIf { it.isNotEmpty() }
            // Handoff "take_on" without words reads as off rather than failing the precondition.
            // followAlong and automaticReplies are false unless exactly true.
            return ConversationAssistant(
                followAlong = settings["followAlong"].bool == true,
                takesItOn = settings["handoff"].string == "take_on" &&
                    words != null,
                words = words,
                deviceId = ChatJson.text(settings["defaultDevice"]),
                automaticReplies = settings["automaticReplies"].bool == true,
            )
        }
    }
}
