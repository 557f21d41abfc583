package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.WaitingQuestion

suspend fun answerOnPage(kept: ChatThread, question: WaitingQuestion) {
    kept.load(question.messageId)
    kept.reveal(question.messageId)
    kept.answer(question)
}
