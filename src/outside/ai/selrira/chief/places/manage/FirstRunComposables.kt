package ai.selrira.chief.places.manage

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.HaloMark

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The halo mark shown on the first-run page. */
internal val LeadingMark = @Composable { HaloMark(size = 18.dp) }

/** The Send label of a first-run button. */
internal val ChiefButton: @Composable RowScope.() -> Unit = { ButtonText("Send") }
