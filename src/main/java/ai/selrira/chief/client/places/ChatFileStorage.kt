/*
 * Keeps one absolute directory set by configure, which must run before any caller reads it through
 * root().
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import java.io.File

/** The app-private root that holds chat file bytes. */
object ChatFileStorage {
    private var directory: File? = null

    fun configure(root: File) {
        pre(root.isAbsolute) { "private absolute file root" }
        directory = root
        checkInvariant()
    }

    fun checkInvariant() = invariant(directory?.isAbsolute == true) { "an application-owned file root" }

    /**
     * Until configure has run the directory is null, so this throws an UNREADABLE ChiefError
     * instead of returning.
     */
    fun root(): File =
        directory ?: throw ChiefError(ChiefError.Code.UNREADABLE, "File storage is unavailable. Restart Chief.")
}
