/*
 * Lists and dismisses waiting questions through the `chief_questions` tool on `ChatApi`, selecting
 * the operation with the `action` field. `questions` parses the reply's `questions` array into at
 * most 100 distinct `WaitingQuestion`s. `dismissQuestion` sends the owner and id of a question
 * taken from such a list.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The questions waiting on you, in one conversation or in all of them.
 * At most 100 are read.
 */
public suspend fun ChatApi.questions(conversationId: String? = null): List<WaitingQuestion> {
    // The id is checked as a UUID here and sent lowercased, so ids differing only in case reach
    // the tool in the same form.
    pre(conversationId == null || ChatApi.isUuid(conversationId)) { "a conversation of Core's, or none for all of them" }
    val result = tools.call("chief_questions", ChiefJson.objectOf(
        "action" to "list",
        "conversationId" to conversationId?.lowercase(),
    ))
    // A missing or non-array `questions` field is an error, while single entries that
    // `WaitingQuestion.of` cannot parse are dropped.
    val items = result.get("questions").array ?: throw ChiefError.unreadable("questions waiting on you")
    // The cap applies before parsing, so entries past the hundredth are never read even when some
    // among the first hundred are dropped.
    val found = items.take(100).mapNotNull(WaitingQuestion::of)
    // a question listed twice is kept once
    val ofUs = found.distinctBy(WaitingQuestion::id)
    check(ContractKind.POSTCONDITION, ofUs.size <= 100 && ofUs.map(WaitingQuestion::id).toSet().size == ofUs.size) { "each question once" }
    return ofUs
}

/** Dismisses a waiting question. */
public suspend fun ChatApi.dismissQuestion(question: WaitingQuestion) {
    val result = tools.call("chief_questions", ChiefJson.objectOf(
        "action" to "dismiss",
        "ownerId" to question.ownerId,
        "id" to question.id,
    ))
    // Only the presence of `dismissed` is checked, not its value.
    if (result.get("dismissed") == null) throw ChiefError.unreadable("question dismissal")
}
