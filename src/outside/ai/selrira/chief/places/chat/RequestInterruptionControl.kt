/*
 * Sends a control request for one message, with the flag always true.
 */
package ai.selrira.chief.places.chat

internal suspend fun requestInterruptionControl(
  thread: ChatThread,
  messageId: String,
  agent: String,
) {
  thread.controlRequest(messageId, true, agent)
}
