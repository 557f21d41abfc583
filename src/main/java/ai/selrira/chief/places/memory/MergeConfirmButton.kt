/*
 * A "Merge" button, enabled once an id is chosen; on click it finds that project in others, always
 * closes merge mode, then runs merge(into) through model.act.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun MergeConfirmButton(
    others: List<MemoryProject>,
    model: ProjectsModel,
    chosen: MutableState<String?>,
    merging: MutableState<Boolean>,
    colors: Palette,
) {
    TextButton(
        onClick =
            remember(others, model) {
                {
                    // chosen is read at click time, so the lambda (remembered only on others and
                    // model) sees the latest pick; an id not in others gives null, and no merge
                    // runs.
                    val into = others.firstOrNull { it.id == chosen.value }
                    merging.value = false
                    if (into != null) model.act { merge(into) }
                }
            },
        enabled = chosen.value != null,
    ) {
        Text("Merge", color = colors.accentText)
    }
}
