package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.WaitingQuestion

import androidx.compose.runtime.Composable

// A quiet link that hands the held question to the thread to answer.
@Composable
private fun ChatWorkCardRetryLink(thread: ChatThread, asked: WaitingQuestion) {
  // The tap hands the held question itself to thread.answer, without any typed text.
  QuietLink(proxima = true, text = "or reply in words below", onClick = { thread.answer(asked) })
}
