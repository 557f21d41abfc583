/*
 * Draws the dialog's confirm button, which turns the picked choice into a filing request. Pressing
 * it reads chosen and whole, maps the "No project" marker to null, closes the dialog and then
 * hands the filing to the model. The button is disabled while a request is pending or while the
 * pick is still the current project.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSession
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MoveDialogContent(
    private val close: () -> Unit,
    private val model: ProjectsModel,
    private val session: ProjectSession,
    private val pending: Boolean,
    private val current: String,
    private val chosen: MutableState<String>,
    private val whole: MutableState<Boolean>,
    private val label: String,
    private val colors: Palette,
) {
    @Composable
    operator fun invoke() {
        // Keyed only on close, model and session; chosen and whole are read when the button is
        // pressed, so later picks still count.
        val move = remember(close, model, session) {
            {
                val target = chosen.value
                // "\u0000none" marks the "No project" choice.
                val project = if (target == "\u0000none") null else target
                close()
                model.act {
                    it.file(
                        session,
                        project,
                        whole.value,
                    )
                }
            }
        }
        TextButton(
            move,
            enabled = !pending && chosen.value != current,
        ) {
            Text(
                label.substringBefore(' ').removeSuffix("…"),
                color = colors.accentText,
            )
        }
    }
}
