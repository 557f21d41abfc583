package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.client.places.DirectoryLayout

import androidx.compose.runtime.Composable

/**
 * The `Move up` / `Move down` / `Rename…` / `Delete` actions for a group in the arrange sheet.
 * Moving is only offered where the group isn't already first or last in [layout].
 */
@Composable
fun ArrangeSidebarSheetButtons(
    at: Int,
    model: ChatModel,
    group: DirectoryGroup,
    layout: DirectoryLayout,
) {
    // Moves are enabled by position alone; at is this group's index in layout.groups.
    ArrangeButton(
        "Move up",
        enabled = at > 0,
        onClick = {
            arrangeSidebarSheetRun(model) {
                moveGroupUp(model, group)
            }
        },
    )
    // With a single group, at and lastIndex are both 0, so both moves are disabled.
    ArrangeButton(
        "Move down",
        enabled = at < layout.groups.lastIndex,
        onClick = {
            arrangeSidebarSheetRun(model) {
                moveGroupDown(model, group)
            }
        },
    )
    // Rename only swaps the open sheet, so it skips arrangeSidebarSheetRun.
    ArrangeButton("Rename…", onClick = {
        model.sidebarSheet = ChatModel.SidebarSheet.RenameGroup(group, fromArrange = true)
    })
    ArrangeButton("Delete", onClick = {
        arrangeSidebarSheetRun(model) {
            model.deleteGroup(group.groupId)
        }
    })
}
