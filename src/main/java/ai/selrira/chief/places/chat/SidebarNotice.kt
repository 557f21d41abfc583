/*
 * Sealed set of sidebar messages that carry words; the Undo case also carries an operation id.
 */
package ai.selrira.chief.places.chat

sealed class SidebarNotice {
    data class Retry(val words: String) : SidebarNotice()
    data class Said(val words: String) : SidebarNotice()
    data class Undo(val words: String, val operationId: String) : SidebarNotice()
}
