/*
 * Draws a text button showing RootScreensDoneLabel in the given palette; clicking it sets the
 * model's loadError to null.
 */
package ai.selrira.chief.app

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The "Done" button: clears the model's load error.
 */
@Composable
internal fun RootScreensDoneButton(
    model: ChiefAppModel,
    colors: Palette,
) {
    // The click lambda is remembered per model, so recompositions reuse one instance until a
    // different model arrives.
    TextButton(
        onClick = remember(model) { { model.loadError = null } },
        content = { RootScreensDoneLabel(colors) },
    )
}
