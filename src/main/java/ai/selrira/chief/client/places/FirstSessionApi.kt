package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The first session's calls: the read, the answer write, and the invite. Each is made through a `ToolClient`, and its
 * answer is read into the model types; an answer that cannot be read is a `ChiefError`.
 */
class FirstSessionApi(private val tools: ToolClient) {

    /** The first session, as the server has it now. Throws when the server answered, but not with a readable session. */
    suspend fun read(): FirstSession {
        // The read takes no arguments, so an empty object is sent.
        val result = tools.call("chief_first_session", ChiefJson.objectOf())
        return FirstSession.of(result) ?: throw ChiefError.unreadable("chief_first_session")
    }

    /** Send a question's answer. Gives back whether it was sent, and the session as it stands after it. */
    suspend fun answer(conversationId: String, questionId: String, value: String): FirstAnswerResult {
        // Ids longer than 200 characters fail here, before any call is made.
        pre(conversationId.isNotEmpty() && conversationId.length <= 200) { "a conversation by its id" }
        pre(questionId.isNotEmpty() && value.isNotEmpty()) { "a question and an answer, by their ids" }

        val args = ChiefJson.objectOf(
            "conversationId" to conversationId,
            "question" to questionId,
            "answer" to value,
        )
        val result = tools.call("chief_first_answer", args)

        // Both parts must read. An answer the server marks as sent still throws when the session
        // after it cannot be read.
        val sent = result["sent"].bool ?: throw ChiefError.unreadable("chief_first_answer")
        val firstSession = FirstSession.of(result["firstSession"])
            ?: throw ChiefError.unreadable("chief_first_answer")

        return FirstAnswerResult(sent = sent, session = firstSession)
    }

    /** Invite colleagues. `emails` is sent as the user typed it; the server reads the addresses out of it. */
    suspend fun invite(emails: String): TeamInvited {
        // The 4000-character limit applies to the raw text, not to the number of addresses in it.
        pre(emails.isNotEmpty() && emails.length <= 4000) { "at least one address, within what the server takes" }

        val result = tools.call("chief_team_invite", ChiefJson.objectOf("emails" to emails))
        // Only `sent` is required. A missing `left` stays null instead of failing the call.
        val sent = result["sent"].int ?: throw ChiefError.unreadable("chief_team_invite")
        val invited = TeamInvited(sent = sent, left = result["left"].int)
        // A negative count from the server fails this check instead of reaching the caller.
        check(ContractKind.POSTCONDITION, invited.sent >= 0) { "how many went" }
        return invited
    }
}
