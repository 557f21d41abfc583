/*
 * Asks ConversationFreshnessCoordinator to keep a pushed message with the application context,
 * yielding null after six seconds; a missing discussion id becomes empty.
 */
package ai.selrira.chief.push

import ai.selrira.chief.places.chat.ConversationFreshnessCoordinator

import android.content.Context

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun keptMessage(
  context: Context,
  pushed: PushedMessage,
) = withTimeoutOrNull(6_000) {
  ConversationFreshnessCoordinator.keepPushed(
    context.applicationContext,
    pushed.accountId,
    pushed.origin,
    pushed.conversationId,
    pushed.discussionId.orEmpty(),
    pushed.messageId,
  )
}
