/*
 * Deletes the given file; with a null file it returns null and deletes nothing.
 */
package ai.selrira.chief.places.account

import java.io.File

class YourPhotoDeleteFileAction(private val file: File?) {
    suspend operator fun invoke() = file?.delete()
}
