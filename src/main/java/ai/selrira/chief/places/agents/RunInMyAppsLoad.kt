/*
 * Builds a suspend lambda that calls load() on the given editor when invoked.
 */
package ai.selrira.chief.places.agents

internal fun makeRunInMyAppsLoad(editor: RunInMyAppsEditor) = suspend {
    kotlin.run {
        editor.load()
    }
}
