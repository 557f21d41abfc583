/*
 * Delegates to the given thread's refreshStaffDelivery and returns its result.
 */
package ai.selrira.chief.places.chat

private suspend fun refreshOpenStaffDelivery(open: ChatThread) = open.refreshStaffDelivery()
