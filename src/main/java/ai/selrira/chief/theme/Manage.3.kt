package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset

/**
 * A single hairline-divided list group on a card. Rows are keyed by [itemKey] when given,
 * otherwise by index; [empty], when given, is drawn last on a subtle background.
 */
@Composable
fun <T> ManageList(items: List<T>, itemKey: ((T) -> Any)? = null, empty: (@Composable () -> Unit)? = null, row: @Composable (T) -> Unit) {
    val c = Chief.colors
    // Clipping keeps the empty slot's subtle background inside the card's rounded corners.
    Column(Modifier.fillMaxWidth().chiefCard(c).clip(RoundedCornerShape(Tokens.Radius.lg))) {
        items.forEachIndexed { i, item ->
            key(itemKey?.invoke(item) ?: i) {
                // The divider sits inside the keyed block so it moves with its row, and it is
                // skipped for the first row so no line sits under the card's top edge.
                if (i > 0) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
                row(item)
            }
        }
        if (empty != null) {
            // The empty slot is drawn even when rows exist; the divider is added only then, so an
            // empty list shows the slot alone.
            if (items.isNotEmpty()) Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
            Box(Modifier.fillMaxWidth().background(c.subtle)) { empty() }
        }
    }
}

/** A padded line of secondary text with an optional secondary action button below it. */
@Composable
fun ManageEmptyLine(words: String, action: EmptyAction? = null, modifier: Modifier = Modifier) {
    pre(words.isNotEmpty()) { "ManageEmptyLine words must not be empty" }
    val c = Chief.colors
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // matchParentSize lets the top and bottom hairlines follow the column's measured size
        // without changing it.
        Canvas(Modifier.matchParentSize()) {
            val w = Tokens.Border.hairline.toPx()
            drawLine(c.line, Offset(0f, 0f), Offset(size.width, 0f), w)
            drawLine(c.line, Offset(0f, size.height), Offset(size.width, size.height), w)
        }
        Column(Modifier.fillMaxWidth().padding(Tokens.Space.s4), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText(words, ChiefType.small, c.textSecondary)
            if (action != null) ChiefButton(action.perform, ButtonKind.SECONDARY, true) { ButtonText(action.title) }
        }
    }
}
