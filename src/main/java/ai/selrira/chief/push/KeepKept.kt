package ai.selrira.chief.push

import ai.selrira.chief.places.chat.ConversationFreshnessCoordinator

import android.content.Context

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun keepKept(
  context: Context,
  pushed: PushedMessage,
) = withTimeoutOrNull(6_000) {
  ConversationFreshnessCoordinator.keepPushed(
    context.applicationContext,
    pushed.owner,
    pushed.origin,
    pushed.target,
    pushed.discussion,
    pushed.message,
  )
}
