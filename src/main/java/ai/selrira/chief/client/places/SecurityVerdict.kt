package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * A security VERDICT.
 *
 * Verdict words fall back client-side to the verdict itself ONLY if the
 * service omits them. A missing verdict is a decode failure, not a default.
 */
data class SecurityVerdict(val verdict: String, val words: String, val why: String) {
    companion object {
        /**
         * Throws rather than returning null, because an answer without a verdict is unreadable. A
         * missing why becomes empty text.
         */
        fun of(answer: kotlinx.serialization.json.JsonElement): SecurityVerdict {
            val verdict = ChatJson.text(answer["verdict"])
                ?: throw ChiefError.unreadable("chief_space_security_check")
            return SecurityVerdict(
                verdict,
                ChatJson.text(answer["words"]) ?: verdict,
                ChatJson.text(answer["why"]) ?: "",
            )
        }
    }
}
