package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import kotlin.jvm.internal.Ref

/**
 * Run one guest change. On success [note] takes the change's result and
 * [done] is set; on failure [note] takes the error's reason.
 */
internal suspend fun changeGuestRan(
    note: Ref.ObjectRef<String?>,
    change: suspend () -> String?,
    done: Ref.BooleanRef,
): String {
    // Only ChiefError is caught; any other failure propagates with done left unchanged.
    try {
        note.element = change()
        done.element = true
    } catch (error: ChiefError) {
        note.element = SpaceSecurityModel.plain(error)
    }
    // Always empty; the outcome travels through note and done.
    return ""
}
