/*
 * Draws a work row's meta texts inside a FlowRow, followed by an optional toggle for extra detail.
 * An item with a click handler is drawn in the secondary colour and acts as a button. An item
 * without one is muted and does nothing. The toggle both reads and writes the shared moreOpen
 * state. Its labels therefore follow that state, including when other code changes it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

/** The meta items and the more-expander, as FlowRow content: a pair is tappable
 *  or it isn't, and every tap target is guarded. */
private class QuietWorkItems(
    private val meta: List<Pair<String, (() -> Unit)?>>,
    private val more: (@Composable () -> Unit)?,
    private val moreOpen: MutableState<Boolean>,
    private val colors: Palette,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        meta.forEachIndexed { index, (text, onClick) ->
            if (index > 0) {
                ChiefText("·", ChiefType.Small.at(12f), colors.textMuted)
            }
            ChiefText(
                text = text,
                style = ChiefType.Small.at(12f),
                color = if (onClick != null) colors.textSecondary else colors.textMuted,
                modifier = if (onClick != null) {
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
        }
        // The toggle appears only when there is more content. Its click label names what a tap
        // will do, such as hiding when already open. The content description stays fixed, and
        // stateDescription reports Expanded or Collapsed.
        if (more != null) {
            Box(
                modifier = Modifier
                    .clickable(
                        onClickLabel = if (moreOpen.value) {
                            "Hide more about this work"
                        } else {
                            "More about this work"
                        },
                        role = Role.Button,
                        onClick = { moreOpen.value = !moreOpen.value },
                    )
                    .semantics { contentDescription = "More about this work"; stateDescription = if (moreOpen.value) "Expanded" else "Collapsed" }
                    .padding(horizontal = Tokens.Space.s2),
                contentAlignment = Alignment.TopStart,
            ) {
                ChiefIconView(
                    icon = ChiefIcon.MORE,
                    color = colors.textMuted,
                    size = Tokens.Size.iconSmall,
                )
            }
        }
    }
}
