package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function3

/**
 * Button content that draws the "Save" label. ComposableSingletonsKeySettingsKt8 draws the same
 * text as a separate object.
 */
object ComposableSingletonsKeySettingsKt2 : Function3<RowScope, Composer, Int, Unit> {
  private val content: @Composable RowScope.() -> Unit = { ButtonText("Save") }

  // A compiled composable lambda takes the composer and change flags as extra arguments.
  @Suppress("UNCHECKED_CAST")
  override fun invoke(chiefButton: RowScope, composer: Composer, i: Int): Unit =
      (content as Function3<RowScope, Composer, Int, Unit>)(chiefButton, composer, i)
}
