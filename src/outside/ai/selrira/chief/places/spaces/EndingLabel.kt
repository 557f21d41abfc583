/*
 * Supplies a leave button's caption, built from the name of the captured space detail.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Composes the button caption from ManageWords.leave(detail.name).
internal class EndingLabel(private val detail: SpaceDetail) {
  /**
   * The RowScope receiver matches the shape of a button's content slot.
   */
  @Composable operator fun RowScope.invoke() { ButtonText(ManageWords.leave(detail.name)) }
}
