package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.collaboration
import ai.selrira.chief.client.places.CollaborationSettings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns the run-in-my-apps section: whether the person's agents act in their own
 * running apps rather than only in Chief's own sessions.
 *
 * The row is the one [ai.selrira.chief.client.places.CollaborationApi.settings] returns and
 * [ai.selrira.chief.client.places.CollaborationApi.patchSettings] accepts.
 *
 * A stale write is met with a reload that lands on the row as it now is, so the
 * toggle falls in line with what it would now do instead of sitting on a setting
 * that has since moved.
 */
@Stable
internal class RunInMyAppsEditor(private val api: ChiefApi) {

    /** The row as it last came from the server, to play diffs and reloads against. */
    var snapshot: CollaborationSettings? by mutableStateOf(null)
        private set

    /** Whether the person asked for their agents to act in their own running apps. */
    var on by mutableStateOf(false)

    var busy by mutableStateOf(false)
        private set

    var failure: ChiefError? by mutableStateOf(null)
        private set

    /** A kind line after a flip that needs saying, like one a stale write asked for. */
    var notice: String? by mutableStateOf(null)
        private set

    /** Cleared by [retire]; a request still in flight then writes nothing back. */
    private var active = true

    /**
     * Runs a request; if it fails with anything other than a [ChiefError], the editor
     * shows a generic failure while it is still active.
     * A rejection is rethrown so each caller speaks its own sentence.
     */
    private suspend fun <T> cutOff(block: suspend () -> T): T {
        var finished = false
        try {
            val value = block()
            finished = true
            return value
        } catch (error: ChiefError) {
            finished = true
            throw error
        } finally {
            // finished is still false only when block threw something other than a ChiefError,
            // cancellation included, so a cancelled request also shows the generic failure while
            // active.
            if (!finished && active) failure = ChiefError.wentWrong()
        }
    }

    /** The place is leaving the composition: a load in flight must not write a dead place. */
    fun retire() {
        active = false
        snapshot = null
        busy = false
        failure = null
        notice = null
    }

    /** Reads the row as it now is; falls out of sight when it cannot be reached. */
    suspend fun load() {
        // A second load, or one during a save, is dropped rather than queued.
        if (!active || busy) return
        busy = true
        try {
            val settings = cutOff { api.collaboration.settings() }
            // retire() may have run while the request was out; a retired place is left as retire()
            // cleared it.
            if (!active) return
            snapshot = settings
            on = settings.runInMyApps
            failure = null
        } catch (error: ChiefError) {
            if (!active) return
            snapshot = null
            failure = error
        } finally {
            // When retired, busy was already cleared by retire().
            if (active) busy = false
        }
    }

    /**
     * Writes the flip against [settings], the row as it was read. A conflict reloads
     * the row as it now is and says nothing changed, so the toggle falls in line with
     * the setting that won. Any other rejection is shown as the failure.
     */
    suspend fun save(settings: CollaborationSettings) {
        if (!active || busy) return
        // The value is taken before the request, so a flip during the round trip does not change
        // what is sent.
        val wanted = on
        busy = true
        failure = null
        notice = null
        try {
            val updated = cutOff {
                api.collaboration.patchSettings(
                    settings.ownerId,
                    settings.revision,
                    buildJsonObject { put("run_in_my_apps", wanted) },
                )
            }
            if (!active) return
            snapshot = updated
            // The toggle follows what the server stored, not what was asked for.
            on = updated.runInMyApps
            notice = if (updated.runInMyApps) {
                "Saved. Your agents' work runs in your apps where a computer of yours has them open."
            } else {
                "Saved. Your agents' work runs in Chief's own sessions, unless a " +
                    "job needs an app."
            }
        } catch (error: ChiefError) {
            if (!active) return
            if (error.code == ChiefError.Code.CONFLICT) {
                // load() returns at once while busy, so busy is cleared first or the reload would
                // read nothing.
                busy = false
                load()
                // The reload can outlive retire(), so the notice is set only if the place is still
                // active.
                if (active) {
                    notice = "Nothing changed: this setting changed since it was " +
                        "read. Here it is as it is now."
                }
                return
            }
            failure = error
        } finally {
            if (active) busy = false
        }
    }

    companion object
}
