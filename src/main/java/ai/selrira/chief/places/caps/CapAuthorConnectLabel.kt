package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The connect action's label: "Connect it on Chief's page".
internal val CapAuthorConnectLabel: @Composable RowScope.() -> Unit = { ButtonText("Connect it on Chief's page") }
