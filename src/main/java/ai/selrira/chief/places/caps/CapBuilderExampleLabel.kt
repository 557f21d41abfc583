package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** "Start from the example" button label. */
internal val CapBuilderExampleLabel: @Composable RowScope.() -> Unit = { ButtonText("Start from the example") }
