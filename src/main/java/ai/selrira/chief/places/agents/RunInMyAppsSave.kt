/*
 * Builds a suspend lambda that saves the captured draft through the given editor when invoked.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.CollaborationSettings

internal fun makeRunInMyAppsSave(editor: RunInMyAppsEditor, draft: CollaborationSettings) = suspend {
    kotlin.run {
        editor.save(draft)
    }
}
