package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.semantics
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Constraints

// ————— lists —————

fun chipLimitMessage(): String =
    "one chip is chosen at most"

private fun chipSemantics(
    chip: ManageChip,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = chip.on
    // A null description leaves any existing content description in place.
    chip.described?.let { semantics.contentDescription = it }
}

// ————— rows and links —————

fun sectionLabelMessage(): String =
    "a section is labelled"

fun sectionCountMessage(): String =
    "a count is not negative"

fun linkMessage(): String =
    "a link says where it goes"

fun rowNameMessage(): String =
    "a row is named"

fun rowIndentMessage(): String =
    "an indent is not negative"

fun rowLineMessage(): String =
    "a row's line shows at least one line"

fun rowTitleMessage(): String =
    "a row's title shows at least one line"

// The far end is measured against the row's maximum width alone; when the width is
// bounded and the widest far-end part takes more than 0.4 of it, the row is composed
// in its stacked form. The chosen row is placed at the origin at its own size.
private fun SubcomposeMeasureScope.measureRow(
    farEnd: @Composable () -> Unit,
    row: @Composable (stacked: Boolean) -> Unit,
    constraints: Constraints,
): MeasureResult {
    // Minimum width and all height limits are dropped so each far-end part reports its natural
    // width, never more than the row's maximum.
    val loose = Constraints(maxWidth = constraints.maxWidth)
    // With no far-end parts the width is 0 and the row stays side by side.
    val farEndWidth = subcompose("far end", farEnd).maxOfOrNull { it.measure(loose).width } ?: 0
    // Example: with a maximum width of 300, the threshold is 120, so a far end 130 wide stacks and
    // one 120 wide does not. Unbounded width never stacks.
    val stacked = constraints.hasBoundedWidth && farEndWidth > constraints.maxWidth * 0.4f
    // The slot key is the stacked flag, so each form gets its own composition and switching
    // between them does not reuse the other form's nodes. Only the first child is measured and
    // placed.
    val placeable = subcompose(stacked) { row(stacked) }.first().measure(constraints)
    return layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

@Composable
fun ManageChevron() {
    ChiefIconView(ChiefIcon.CHEVRON, Chief.colors.textMuted, Tokens.Size.iconSmall)
}

// ————— the more menu —————

fun moreEmptyMessage(): String =
    "More holds at least one action"

private fun setMoreOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun moreDescription(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

// ————— the list chooser —————

fun selectEmptyMessage(): String =
    "one option is chosen"

fun settingMessage(): String =
    "a setting says what it sets"

private fun setSelectOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun selectDescription(required: String, value: String, semantics: SemanticsPropertyReceiver) {
    // Example: "Sort" and "Newest" are read as "Sort: Newest".
    semantics.contentDescription = "$required: $value"
}

// ————— the switch —————

// A switch themed once: the on-accent thumb over the accent track. A label is required,
// because it is read as the switch's description.
@Composable
fun ManageSwitch(
    on: Boolean,
    described: String,
    enabled: Boolean = true,
    change: (Boolean) -> Unit,
) {
    pre(described.isNotEmpty()) { switchMessage() }
    val colors = Chief.colors
    Switch(
        on,
        change,
        Modifier.semantics { contentDescription = described },
        enabled,
        SwitchDefaults.colors(
            checkedThumbColor = colors.onAccent,
            checkedTrackColor = colors.accent,
        ),
    )
}

fun switchMessage(): String =
    "a switch says what it turns"

// ————— the periodic notes —————

fun emptyLineMessage(): String =
    "an empty section says what will be here"

fun emptyPanelMessage(): String =
    "an empty page says what it will hold and why"

// Marks the empty panel's title as a heading.
private fun emptyPanelHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

// ————— ways to start —————

// Up to three first things to say, offered as a list in their own section; nothing
// shows when there are none.
@Composable
fun WaysToStart(
    ways: List<String>,
) {
    // Checked before the empty return, so four or more ways fail even though nothing would show.
    pre(ways.size <= 3) { waysToStartMessage() }
    // An empty list shows nothing, not even the section heading.
    if (ways.isEmpty()) return

    ManageSection("Ways to start") {
        ManageList(ways) { way ->
            ManageRow(
                value = way,
                modifier = Modifier.semantics { contentDescription = way },
                trailing = {
                    ChiefIconView(
                        ChiefIcon.EDIT,
                        Chief.colors.textMuted,
                        Tokens.Size.iconSmall,
                    )
                },
            )
        }
    }
}

fun waysToStartMessage(): String =
    "up to three ways to start"
