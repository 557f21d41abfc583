package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.CollaborationSettings
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The footer of the consultation-policy editor: a Save button (once a
 * snapshot has been read) and a button that reads or refreshes the settings.
 */
fun asPlaceAgentsAskingButtonsContent(
    level: CollaborationSettings?,
    scope: CoroutineScope,
    editor: ConsultationPolicyEditor,
): @Composable () -> Unit = {
    if (level != null) {
        // Keyed on level so Save always sends the snapshot now shown; without it, a refreshed
        // snapshot would still save the old one.
        val onSave: () -> Unit =
            remember(scope, editor, level) {
                { scope.launch { editor.save(level) } }
            }
        // Both buttons are disabled while busy, so neither a second save nor a load can start from
        // here mid-request.
        ChiefButton(
            onClick = onSave,
            kind = ButtonKind.SECONDARY,
            fullWidth = true,
            enabled = !editor.busy,
        ) { ButtonText(if (editor.busy) "Saving…" else "Save") }
    }
    val onLoad: () -> Unit = remember(scope, editor) { { scope.launch { editor.load() } } }
    ChiefButton(
        onClick = onLoad,
        kind = ButtonKind.SECONDARY,
        fullWidth = true,
        enabled = !editor.busy,
    ) { ButtonText(if (level == null) "Read these settings" else "Refresh") }
}

/** Retire the editor when it leaves the composition. */
@Composable
fun RetireEditorOnDispose(editor: ConsultationPolicyEditor) {
    // Keyed on editor: if a different editor is passed, the old one is retired before the new
    // effect starts.
    DisposableEffect(editor) { onDispose { editor.retire() } }
}
