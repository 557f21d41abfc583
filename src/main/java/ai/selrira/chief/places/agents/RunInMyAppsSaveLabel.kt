/*
 * Builds RowScope button content whose label checks editor.busy each time it composes: "Saving…"
 * while busy, "Save" otherwise.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun runInMyAppsSaveLabel(editor: RunInMyAppsEditor): @Composable RowScope.() -> Unit =
    {
        kotlin.run {
            ButtonText(if (editor.busy) "Saving…" else "Save")
        }
    }
