package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefStatus

/**
 * One agent session on the places' sessions list: an indicator and a line in words.
 *
 * The indicator is one of three ([ChiefStatus]): `working`, `waiting_on_you`, `quiet`.
 */
class SessionShown(
    /** The honest indicator. */
    val status: ChiefStatus,
    /** The line in words, or none. */
    val line: String?,
) {
    init {
        // Any status other than these three fails here, so `now` can treat every non-QUIET status
        // as working or waiting.
        pre(
            status == ChiefStatus.WORKING || status == ChiefStatus.WAITING_ON_YOU || status == ChiefStatus.QUIET
        ) { "a session works, waits on its person or is quiet" }
        // An empty line is refused, so a row carries words or null, never an empty string.
        pre(line == null || line.isNotEmpty()) { "a line in words or none" }
    }

    /** True while the session works or waits on its person; a quiet session is not now. */
    val now: Boolean
        get() = status != ChiefStatus.QUIET
}
