package ai.selrira.chief.client

/**
 * The caller's own picture, and the profile state beside it. Either may be null.
 */
data class OwnPicture(val picture: Picture?, val state: PictureState?)
