/*
 * Shows AuthorEnd for a worked builder entry, with opening a page routed through the held
 * UriHandler. It first records in the change flags whether run and z differ from the previous
 * composition. When neither changed and the composer allows it, the whole body is skipped.
 * Otherwise it remembers a lambda that opens a page through the UriHandler. That lambda goes to
 * AuthorEnd together with model and api.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.UriHandler

class CapAuthorPageOpen(private val model: CapAuthorModel, private val api: CapsApi, private val uri: UriHandler) : (BuilderEntry.Worked, Boolean, Composer, Int) -> Unit {
    override fun invoke(run: BuilderEntry.Worked, z: Boolean, composer: Composer, i: Int) {
        var changed = i
        // If the caller has not yet settled whether run changed, ask the composer and record 4 for
        // changed or 2 for unchanged.
        if ((changed and 6) == 0) {
            val t: Int
            // unstable arguments (bit 8) are compared by instance
            if (if ((changed and 8) == 0) composer.changed(run) else composer.changedInstance(run)) {
                t = 4
            } else {
                t = 2
            }
            changed = changed or t
        }
        // Same for z: 32 when the composer reports a change, 16 when not, kept alongside the
        // earlier bits.
        if ((changed and 48) == 0) {
            val t = changed
            if (composer.changed(z)) {
                changed = 32
            } else {
                changed = 16
            }
            changed = changed or t
        }
        // Skip only when the flags mark both arguments as unchanged and the composer permits
        // skipping.
        if ((changed and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(975306955, changed, -1, "ai.selrira.chief.places.caps.CapAuthorPage.<anonymous>.<anonymous> (CapAuthor.kt:370)")
            }
            val uri = uri
            composer.startReplaceGroup(-504348411)
            val invalidInstance = composer.changedInstance(uri)
            val uri3 = uri
            var rememberedValue: Any? = composer.rememberedValue()
            // The cached lambda is rebuilt only when the UriHandler instance changes or nothing
            // has been stored yet, so AuthorEnd receives the same function across recompositions.
            if (invalidInstance || rememberedValue == Composer.Empty) {
                rememberedValue = { page: String ->
                    uri3.openUri(page)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val function = rememberedValue as (String) -> Unit
            composer.endReplaceGroup()
            // The run and z flag bits are passed through so AuthorEnd can make its own skip
            // decision.
            AuthorEnd(run, z, model, api, function, composer, BuilderEntry.Worked.`$stable` or (changed and 14) or (changed and 112) or (CapsApi.`$stable` shl 9))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
