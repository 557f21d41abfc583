package ai.selrira.chief.places.memory

// Left out of the build: AboutYouPage.kt's inline AboutYouPage body as the first commit wrote it (with the
// file's imports). The build keeps its decompiled twin (AboutYouPage drawing AboutYouPageColumnContent), the
// fuller form: it draws the card from its read state (loading, failed with a retry, loaded or still waiting),
// where this body takes model.aboutYou for a card or null, which it is not (it is a MemoryLoad).

import ai.selrira.chief.client.places.AboutYou
import ai.selrira.chief.client.places.CardLine
import ai.selrira.chief.client.places.DroppedLine
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSectionLabel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The About you page: the card Chief keeps about you, refreshed with a pull.
 */
@Composable
fun AboutYouPage(model: ProjectsModel) {
    val colors = Chief.colors
    PullToRefreshBox(refreshing = model.refreshing, onRefresh = { model.refresh() }) {
        MemoryColumn {
            val you = model.aboutYou
            // A null aboutYou means no card yet, not an empty one; an empty card is handled by the
            // card parts.
            if (you == null) {
                ChiefText(
                    "Chief hasn't written a card for you yet. When it has, it shows here.",
                    ChiefType.body,
                    colors.textSecondary,
                )
            } else {
                CardParts(model, you, you.card)
            }
        }
    }
}
