package ai.selrira.chief.places.manage

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.HaloMark

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The halo mark shown on a manage page. */
internal val ManageLeadingMark = @Composable { HaloMark(size = 18.dp) }

/** The Send label of a manage page's button. */
internal val ManageChiefButton: @Composable RowScope.() -> Unit = { ButtonText("Send") }

/** A second halo mark shown on a manage page. */
internal val ChiefOfferMark = @Composable { HaloMark(size = 18.dp) }
