/*
 * Runs refreshStaffDelivery on the chat thread and does nothing else.
 */
package ai.selrira.chief.places.chat

internal suspend fun ChatThread.resumeAgentById() {
    refreshStaffDelivery()
}
