/*
 * Adapts a plain end callback into a suspend callable so it has the same type as the other row
 * actions.
 */
package ai.selrira.chief.places.chat

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
private class RunEndAction(
    private val end: () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() = end()
}
