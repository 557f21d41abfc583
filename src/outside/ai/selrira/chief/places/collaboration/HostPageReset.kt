package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, gives the host an empty page callback. */
class HostPageReset(
    private val host: WorkingViewsHost,
) : DisposableEffectResult {
    override fun dispose() {
        // A no-op replaces the callback so the disposed caller stops receiving pages.
        host.setOnPage {}
    }
}
