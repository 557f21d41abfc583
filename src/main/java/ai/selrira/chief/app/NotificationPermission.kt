package ai.selrira.chief.app

/**
 * What the notifications section draws from. [access] is where notification access stands;
 * [asking] marks a system dialog in flight.
 *
 * [request] opens the system's notification settings when access is denied, and otherwise
 * runs [ask].
 */
class NotificationPermission(
    val access: NotificationAccess,
    val asking: Boolean,
    private val ask: () -> Unit,
    private val settings: () -> Unit,
) {
    /**
     * Only DENIED opens settings; NOT_ASKED and ALLOWED both run ask.
     */
    fun request() = (if (access == NotificationAccess.DENIED) settings else ask)()
    fun openSettings() = settings()
}
