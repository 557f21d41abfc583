/*
 * Wraps photo.startGoogle as a suspending action that takes no arguments.
 */
package ai.selrira.chief.places.account

class YourPhotoStartGoogleAction(private val photo: YourPhoto) {
    suspend operator fun invoke() = photo.startGoogle()
}
