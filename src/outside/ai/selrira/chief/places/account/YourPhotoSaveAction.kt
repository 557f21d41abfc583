/*
 * Binds the byte array to photo.save so it can run later without arguments.
 */
package ai.selrira.chief.places.account

class YourPhotoSaveAction(
    private val photo: YourPhoto,
    private val jpeg: ByteArray,
) {
    suspend operator fun invoke() = photo.save(jpeg)
}
