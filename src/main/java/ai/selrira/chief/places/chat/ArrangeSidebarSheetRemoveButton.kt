package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composable

/**
 * The `Remove` action for one entry in the arrange sheet: places [key] in no group.
 */
@Composable
fun ArrangeSidebarSheetRemoveButton(
    model: ChatModel,
    key: String,
) {
    ArrangeButton(
        "Remove",
        onClick = {
            arrangeSidebarSheetRun(model) {
                // Goes through arrangeSidebarSheetRun, as the move and delete actions do.
                model.place(key, null)
            }
        },
    )
}
