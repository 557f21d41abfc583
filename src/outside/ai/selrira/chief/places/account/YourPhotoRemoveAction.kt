/*
 * Wraps photo.remove as a suspending action that takes no arguments.
 */
package ai.selrira.chief.places.account

class YourPhotoRemoveAction(private val photo: YourPhoto) {
    suspend operator fun invoke() = photo.remove()
}
