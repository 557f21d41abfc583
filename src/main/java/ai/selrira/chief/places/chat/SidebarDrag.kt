/*
 * Renders a sidebar chat row that can be reordered by drag and drop or by accessibility actions. A
 * long press on a 44dp handle starts a drag whose local state is a SidebarDrag. Each row's
 * full-width target accepts only the sidebar row mime type. On drop it checks the dragged row,
 * then calls chat.move with this row's section and before position. A targeted flag is set on
 * enter and cleared on exit or end, and it draws a 2dp accent line while a drag hovers.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryArrange
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import android.content.ClipData
import android.content.ClipDescription
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp

/**
 * A chat row being dragged in the sidebar, together with its row [key].
 */
internal data class SidebarDrag(val chat: ChatModel, val key: String)

/** Sidebar row that can be reordered by drag and drop or by accessibility actions. */
@Composable
internal fun SidebarDragRow(
  chat: ChatModel,
  key: String?,
  section: DirectorySectionKey,
  before: DirectoryBefore,
  content: @Composable () -> Unit,
) {
  /**
   * The state and the target are keyed on chat, section and before, so a change to any of them
   * clears the highlight and rebuilds a target that captures the new values.
   */
  var targeted by remember(chat, section, before) { mutableStateOf(false) }
  val target = remember(chat, section, before) {
    object : DragAndDropTarget {
      override fun onEntered(event: DragAndDropEvent) {
        targeted = true
      }

      override fun onExited(event: DragAndDropEvent) {
        targeted = false
      }

      override fun onEnded(event: DragAndDropEvent) {
        targeted = false
      }

      /**
       * A Throwable that Boundary.contains accepts ends the work and refuses the drop; any other
       * Throwable is rethrown.
       */
      override fun onDrop(event: DragAndDropEvent): Boolean = try {
        dropped(event)
      } catch (e: Throwable) {
        if (!Boundary.contains(e)) throw e
        Boundary.workEnded()
        false
      }

      fun dropped(event: DragAndDropEvent): Boolean {
        // The payload is read from the platform event's localState, not from the ClipData, so
        // drags that do not carry a SidebarDrag are refused.
        val source = event.toAndroidDragEvent().localState as? SidebarDrag ?: return false
        // The drop is refused if the drag came from a different ChatModel instance (identity, not
        // equality), if the row would be placed before itself, or if its key is not placeable.
        if (source.chat !== chat || before == DirectoryBefore.Before(source.key) ||
          !DirectoryRows.placeable(source.key)
        ) return false
        // Only rows that are currently arrangeable can be moved.
        val rows = chat.arrangeRows()
        if (rows.none { it.key == source.key }) return false
        // List sections also require DirectoryArrange.fits for the moved key.
        if (section.isList && !DirectoryArrange.fits(section, source.key)) return false

        chat.move(source.key, section, before)
        return true
      }
    }
  }
  /**
   * A null or non-placeable key gets no drag handle and no handle box at all.
   */
  val placeable = key != null && DirectoryRows.placeable(key)
  val dragHandle = if (key != null && placeable) {
    Modifier.dragAndDropSource {
      // The ClipData holds only an empty item under the sidebar mime type; the actual row travels
      // in localState.
      detectTapGestures(onLongPress = {
        startTransfer(
          DragAndDropTransferData(
            clipData = ClipData(
              ClipDescription("Chief sidebar row", arrayOf("application/x-chief-sidebar-row")),
              ClipData.Item(""),
            ),
            localState = SidebarDrag(chat, key),
          ),
        )
      })
    }
  } else {
    Modifier
  }

  /**
   * Here index is -1 when the key is null or missing from the section, which yields no actions.
   * For order [a, b, c], a gets only Move down, b gets both, and c gets only Move up.
   */
  val order = chat.sectionRows(section)
  val index = order.indexOf(key)
  val actions = if (index >= 0 && key != null) {
    buildList {
      if (index > 0) add(CustomAccessibilityAction("Move up") {
        chat.moveUp(key, section); true
      })
      if (index < order.lastIndex) add(
        CustomAccessibilityAction("Move down") {
          chat.moveDown(key, section); true
        },
      )
    }
  } else {
    emptyList()
  }
  /**
   * Semantics are attached only when there is at least one action.
   */
  val actionSemantics = if (actions.isEmpty()) {
    Modifier
  } else {
    Modifier.semantics { customActions = actions }
  }
  Box(
    Modifier
      .fillMaxWidth()
      .dragAndDropTarget(
        shouldStartDragAndDrop = { event ->
          event.mimeTypes().contains("application/x-chief-sidebar-row")
        },
        target = target,
      ),
    contentAlignment = Alignment.TopStart,
  ) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // The content takes all remaining width, and the handle sits after it at a fixed size.
      Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
      if (placeable) {
        Box(
          Modifier
            .size(44.dp)
            .then(actionSemantics)
            .then(dragHandle)
            .semantics { contentDescription = "Reorder" },
          contentAlignment = Alignment.Center,
        ) {
          ChiefText("↕", ChiefType.compact, Chief.colors.textMuted)
        }
      }
    }
    // This overlay is drawn last inside the outer Box, so it paints over the top edge of the row.
    if (targeted) {
      Box(
        Modifier
          .align(Alignment.TopCenter)
          .fillMaxWidth()
          .height(2.dp)
          .background(Chief.colors.accent),
      )
    }
  }
}
