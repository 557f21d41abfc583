package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function3

/**
 * Button content that draws the "Resume reading" label. As an object it is a single shared
 * instance, reused on every call.
 */
object ComposableSingletonsKeySettingsKt3 : Function3<RowScope, Composer, Int, Unit> {
  private val content: @Composable RowScope.() -> Unit = { ButtonText("Resume reading") }

  // A compiled composable lambda takes the composer and change flags as extra arguments.
  @Suppress("UNCHECKED_CAST")
  override fun invoke(chiefButton: RowScope, composer: Composer, i: Int): Unit =
      (content as Function3<RowScope, Composer, Int, Unit>)(chiefButton, composer, i)
}
