package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CollaborationSettings
import ai.selrira.chief.client.places.collaboration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Owns the consultation-policy draft of one page. Once [retire] clears `active`, a pending load
 * or save can only finish its network call and get thrown away; it cannot publish a
 * notice/failure, clear the busy state, or touch the snapshot/draft.
 */
class ConsultationPolicyEditor(private val api: ChiefApi) {
    var snapshot: CollaborationSettings? by mutableStateOf(null)
    var draft by mutableStateOf(ConsultationDraft())
    var busy by mutableStateOf(false)
    var failure: ChiefError? by mutableStateOf(null)
    var notice: String? by mutableStateOf(null)
    private var active = true

    /** The caller cannot independently cancel an already-sent request; it just loses permission
    to use the result. Any failure other than a [ChiefError], such as cancellation, is recorded
    as a generic failure while the editor is still active. */
    @Throws(ChiefError::class)
    suspend fun <T> cutOff(operation: suspend () -> T): T {
        // Set once the operation returns or throws a ChiefError; any other throwable leaves it
        // false so the finally block records a generic failure and the throwable keeps
        // propagating.
        var returned = false
        try {
            val value = operation()
            returned = true
            return value
        } catch (e: ChiefError) {
            returned = true
            throw e
        } finally {
            if (!returned && active) {
                failure = ChiefError.wentWrong()
            }
        }
    }

    /** Irreversible for this editor instance; later loads and saves do nothing. */
    fun retire() {
        active = false
        snapshot = null
        draft = ConsultationDraft()
        busy = false
        failure = null
        notice = null
    }

    suspend fun load() {
        // A load or save still pending makes this call return at once; it is dropped, not queued.
        if (!active || busy) return
        busy = true
        try {
            val complete = cutOff { api.collaboration.settings() }
            if (active) {
                snapshot = complete
                draft = ConsultationDraft.of(complete.consultation)
                failure = null
                notice = null
            }
        } catch (e: ChiefError) {
            if (active) {
                // A failed load leaves no earlier values on screen.
                snapshot = null
                draft = ConsultationDraft()
                failure = e
            }
        } finally {
            // Retire has already reset busy; skipping this keeps a retired editor untouched.
            if (active) busy = false
        }
    }

    /** [reviewed] is the settings the draft was edited against; its owner and revision pin the patch. */
    suspend fun save(reviewed: CollaborationSettings) {
        if (!active || busy) return
        busy = true
        // Cleared up front so a notice or failure from an earlier attempt does not outlive this
        // save.
        failure = null
        notice = null
        try {
            val patch = draft.patch(reviewed)
            if (patch.isEmpty()) {
                if (active) notice = "No settings changed."
                // Returning here still runs the finally block, so busy is cleared.
                return
            }
            val complete = cutOff {
                api.collaboration.patchSettings(
                    reviewed.ownerId,
                    reviewed.revision,
                    patch,
                )
            }
            if (active) {
                // A mismatched owner means the response cannot be applied to this draft.
                if (complete.ownerId != reviewed.ownerId) {
                    // The response belongs to another account: drop every loaded value and ask
                    // for the page to be reopened.
                    snapshot = null
                    draft = ConsultationDraft()
                    failure = ChiefError(
                        code = ChiefError.Code.UNAUTHORIZED,
                        message = "The signed-in account changed. Reopen this page.",
                        errorCode = "account_changed",
                    )
                } else {
                    // The patch response is the complete updated state, so it is used directly.
                    snapshot = complete
                    draft = ConsultationDraft.of(complete.consultation)
                    notice = "Saved."
                }
            }
        } catch (conflict: ChiefError) {
            // After retire the handler returns without recording anything; the finally block also
            // leaves busy untouched.
            if (!active) return
            if (conflict.code == ChiefError.Code.CONFLICT) {
                try {
                    val refreshed = api.collaboration.settings()
                    if (active) {
                        if (refreshed.ownerId != reviewed.ownerId) {
                            // Thrown inside the try so the handler below drops the loaded values
                            // and shows this failure instead of the conflict.
                            throw ChiefError(
                                code = ChiefError.Code.UNAUTHORIZED,
                                message = "The signed-in account changed. Reopen this page.",
                                errorCode = "account_changed",
                            )
                        }
                        snapshot = refreshed
                        draft = ConsultationDraft.of(refreshed.consultation)
                        notice = "Settings changed elsewhere. Current values were refreshed; review them before saving again."
                    }
                } catch (refresh: ChiefError) {
                    if (active) {
                        snapshot = null
                        draft = ConsultationDraft()
                        failure = refresh
                    }
                }
            } else if (conflict.code in setOf(
                    ChiefError.Code.UNAUTHORIZED,
                    ChiefError.Code.NOT_ALLOWED,
                    ChiefError.Code.NOT_FOUND,
                )
            ) {
                // Account and access failures also drop the loaded values.
                snapshot = null
                draft = ConsultationDraft()
            }
            // An earlier failure, such as a failed refresh, stays the one shown.
            if (failure == null) failure = conflict
        } finally {
            if (active) busy = false
        }
    }
}
