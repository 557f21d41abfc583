package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The finish action's label: "Finish on Chief's page". */
internal val CapBuilderFinishLabel: @Composable RowScope.() -> Unit = { ButtonText("Finish on Chief's page") }
