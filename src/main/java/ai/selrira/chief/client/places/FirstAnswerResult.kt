package ai.selrira.chief.client.places

/** The outcome of answering: whether the answer went through, and the resulting session. */
data class FirstAnswerResult(val sent: Boolean, val session: FirstSession)
