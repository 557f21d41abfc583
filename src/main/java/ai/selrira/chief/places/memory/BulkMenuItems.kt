package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.SuggestionChoice
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Renders one `MenuChoice("Add to …")` per container for the bulk-destination menu.
 * Each choice dismisses the menu, then has the model choose [SuggestionChoice.ADD]
 * for that container.
 */
fun BulkMenuItems(
    targets: List<Pair<String, String>>,
    model: ProjectsModel,
    menu: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    for ((key, name) in targets) {
        val label = "Add to $name"
        // Remembered per model and key, so each container row keeps one handler across
        // recompositions.
        val onClick: () -> Unit = remember(model, key) {
            {
                // The menu closes before the choice is handed to the model.
                menu.value = false
                model.act {
                    chooseSelected(
                        SuggestionChoice.ADD,
                        key
                    )
                }
            }
        }
        MenuChoice(label, onClick)
    }
}
