/*
 * Shows a button label naming the held person's title; invoke takes the row scope that a button's
 * content lambda provides.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class MemoryPersonSearchButtonText(private val person: MemoryPerson) {

  @Composable
  operator fun invoke(rowScope: RowScope) {
    ButtonText("Search memory for ${person.title}")
  }
}
