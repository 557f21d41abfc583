/*
 * Returns a DisposableEffectResult whose dispose() retires the given RunInMyAppsEditor, ending its
 * use with the effect.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.DisposableEffectResult

internal fun runInMyAppsRetireEffect(editor: RunInMyAppsEditor): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        editor.retire()
    }
}
