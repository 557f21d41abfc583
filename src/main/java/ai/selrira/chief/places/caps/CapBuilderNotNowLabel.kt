package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** "Not now" button label. */
internal val CapBuilderNotNowLabel: @Composable RowScope.() -> Unit = { ButtonText("Not now") }
