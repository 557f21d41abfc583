/*
 * Calls refreshStaffDelivery on the chat thread as its sole step.
 */
package ai.selrira.chief.places.chat

internal suspend fun ChatThread.resumeAllAgents() {
    refreshStaffDelivery()
}
