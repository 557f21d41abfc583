package ai.selrira.chief.places.agents

/**
 * Where a Save stands: whether it is saving, ready, or not yet settled, with the failure Chief was
 * given and a way to try again, when there is one.
 */
data class AccessSaveStatus(
    val saving: Boolean,
    val ready: Boolean,
    val unsettled: Boolean,
    val failure: String?,
    val retry: (() -> Unit)?,
) {
    /** True while saving, and while the outcome is still unsettled. */
    val locked get() = saving || unsettled
}
