/*
 * Connects a TextureView's surface lifecycle to a ChatVideoPlayer. When a texture becomes
 * available, it is wrapped in a Surface that is shown on the player, and when the texture is
 * destroyed that same Surface is hidden. Errors that Boundary.contains accepts are absorbed after
 * Boundary.workEnded, and all others are rethrown.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

class ChatVideoSurfaceListener(private val player: ChatVideoPlayer) : TextureView.SurfaceTextureListener {
    /**
     * The surface last handed to the player, or null before one is available and after it is
     * destroyed.
     */
    private var shown: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        try {
            Surface(texture).also {
                try {
                    player.show(it)
                } catch (error: Throwable) {
                    // A surface the player refused is released here and never stored, so destroy
                    // has nothing to hide.
                    it.release()
                    throw error
                }
                shown = it
            }
        } catch (error: Throwable) {
            if (!Boundary.contains(error)) {
                throw error
            }
            Boundary.workEnded()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        try {
            // Hides only a surface this listener showed successfully.
            shown?.let(player::hide)
            shown = null
        } catch (error: Throwable) {
            if (!Boundary.contains(error)) {
                throw error
            }
            Boundary.workEnded()
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
