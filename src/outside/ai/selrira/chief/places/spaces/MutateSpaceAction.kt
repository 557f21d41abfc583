package ai.selrira.chief.places.spaces

/**
 * Wrap [action] as a step run for a space; the space id is handed in but the action does
 * not need it, and its result is passed back unchanged.
 */
private fun <T> mutateSpaceAction(action: suspend () -> T): suspend (String) -> T = { action() }
