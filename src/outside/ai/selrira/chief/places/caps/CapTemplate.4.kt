/*
 * Draws two steps of the cap template gallery, one for a map and one for groceries. Each opens
 * with Chief's ask, shows notes and buttons chosen by its state, and ends with a secondary button
 * that calls onProduce(null). Produce paths pass "map" or "grocery" to onProduce, and a map that
 * is not public goes to onSoon instead. The grocery step reads model.working to show progress and
 * to gate its price button.
 */
package ai.selrira.chief.places.caps
import ai.selrira.chief.client.places.ConnectWay
import ai.selrira.chief.client.places.NeedState
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch

/**
 * The map step opens the map by producing "map" when the host is public. Otherwise it explains
 * that the map is fixed on-device and sends the user to onSoon.
 */
@Composable
private fun MapStep(
    model: CapGalleryModel,
    state: MapState,
    onProduce: (hostPublic: String?) -> Unit,
    onSoon: () -> Unit,
) {
    // The ask is shown first on every branch.
    ChiefSays(state.ask)

    // A true hostPublic produces "map"; otherwise the map opens through onSoon.
    if (state.hostPublic) {
        // The globe icon takes the button's content colour, so it matches the label.
        ChiefButton(
            label = "Open the map",
            onClick = { onProduce("map") },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = {
                ChiefIconView(
                    ChiefIcon.GLOBE,
                    tint = LocalContentColor.current,
                    size = Tokens.Size.iconSmall,
                )
            },
        )
    } else {
        // This quiet note explains why the map cannot open from here.
        CapsNote(
            style = NoteTone.QUIET,
            text =
                "Seeing the map on this total is a separate piece still being " +
                    "built, so it is fixed on-device for now.",
            modifier = Modifier.fillMaxWidth(),
        )
        // This button calls onSoon and never onProduce.
        ChiefButton(label = "View it", onClick = onSoon, modifier = Modifier.fillMaxWidth())
    }

    // A null argument to onProduce means showing the result in-app, offered on every branch.
    ChiefButton(
        label = "Show it in the app",
        onClick = { onProduce(null) },
        modifier = Modifier.fillMaxWidth(),
        kind = ButtonKind.SECONDARY,
    )
}

/**
 * Without an option, the grocery step shows only the ask, a placeholder note and the in-app
 * button. With an option, it lists the option's values and offers to price the basket.
 */
@Composable
private fun GroceryStep(
    model: CapGalleryModel,
    state: GroceryState,
    onProduce: (hostPublic: String?) -> Unit,
    onSoon: () -> Unit,
) {
    // A null option means no upstream is set, so only the placeholder note and the in-app button
    // remain.
    val any = state.option

    ChiefSays(
        buildString {
            append(state.ask)
            if (any == null) append(" Say the shops and I will quote them for real.")
        },
    )

    if (any == null) {
        CapsNote(
            style = NoteTone.INFO,
            text =
                "Grocery stays dark until it is pointed at a real upstream. " +
                    "With none added, every record below is a placeholder and " +
                    "nothing here can order.",
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // The info note carries the option's reveal text ahead of its four labelled values.
        CapsNote(NoteTone.INFO, state.option?.reveal, Modifier.fillMaxWidth())

        // The values come in a fixed order: summary, gain, due and cut.
        LabeledValue("The option", any.summary, Modifier.fillMaxWidth())
        LabeledValue("What it costs and saves", any.gain, Modifier.fillMaxWidth())
        LabeledValue("Delivered, ready by", any.due, Modifier.fillMaxWidth())
        LabeledValue("Your end", any.cut, Modifier.fillMaxWidth())

        // The shimmer only shows while working and not denied.
        if (model.working && !state.denied) {
            // When working and not denied, the reading note shows. When working and denied,
            // neither this note nor the price button appears.
            GlowingNote(
                text = CapLine.GROCERY_READING,
                style = NoteTone.INFO,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // A denied basket hides the price button entirely, while working only disables it.
        if (!state.denied) {
            // Tapping produces "grocery", and the button is enabled only while model.working is
            // false.
            ChiefButton(
                label = "Price the whole basket",
                onClick = { onProduce("grocery") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.working,
            )
        }
    }

    // This button is offered whether or not an option exists.
    ChiefButton(
        label = "Show it in the app",
        onClick = { onProduce(null) },
        modifier = Modifier.fillMaxWidth(),
        kind = ButtonKind.SECONDARY,
    )
}

