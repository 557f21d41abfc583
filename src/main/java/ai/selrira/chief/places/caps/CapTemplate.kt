package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import java.time.ZoneId
import kotlinx.coroutines.launch

/** The week, Monday first. */
val TEMPLATE_DAYS = listOf(
    "mon" to "Mon", "tue" to "Tue", "wed" to "Wed", "thu" to "Thu",
    "fri" to "Fri", "sat" to "Sat", "sun" to "Sun",
)

/** Every quarter hour of the day as "HH:mm", from 00:00. */
val QUARTER_HOURS: List<String> = (0 until 96).map {
    "%02d:%02d".format(it / 4, (it % 4) * 15)
}.also { check(ContractKind.POSTCONDITION, it.size == 96) { "every quarter hour" } }

/** A small labelled choice: a chief button that opens a menu of [options]. */
@Composable
fun Choice(
    value: String,
    options: List<String>,
    description: String,
    choose: (String) -> Unit,
) {
    // The open state lives only in this composition. It starts closed each time Choice enters the
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // This is remembered so the button gets the same click lambda on every recomposition.
        val openMenu = remember { { menuOpen = true } }
        ChiefButton(
            onClick = openMenu,
            kind = ButtonKind.SECONDARY,
            enabled = true,
            modifier = Modifier.semantics { contentDescription = "$description: $value" },
        ) { ButtonText(value.replace('_', ' ')) }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            options.forEach { option ->
                val take = remember(choose, option) {
                    {
                        // The raw option is passed on, underscores intact. Only the label shows
                        // spaces.
                        choose(option)
                        menuOpen = false
                    }
                }
                DropdownMenuItem(
                    text = { ChiefText(option.replace('_', ' '), style = ChiefType.body) },
                    onClick = take,
                )
            }
        }
    }
}

/** The person's words: a bubble at the end of the row. */
@Composable
fun PersonSays(text: String) {
    val colors = Chief.colors
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Modifier order matters here. The width cap of 320dp includes the padding, and the
        // background is drawn before the padding so the bubble colour fills it.
        ChiefText(
            text = text,
            style = ChiefType.body,
            color = colors.text,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(colors.bubble, RoundedCornerShape(Radius.lg))
                .padding(horizontal = Space.s3, vertical = Space.s2),
        )
    }
}

/** Chief's words, presented as such in a chief card. Nothing is drawn for a
 *  blank [text]. */
@Composable
fun ChiefSays(text: String) {
    // Returns before reading colors, so a blank text leaves no empty card.
    if (text.isBlank()) return
    val colors = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s3),
        verticalArrangement = Arrangement.spacedBy(Space.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText("Chief", style = ChiefType.label, color = colors.textMuted)
        ChiefText(text, style = ChiefType.body, color = colors.text)
    }
}

/**
 * The device's zones: UTC, then every named zone (those with a '/') sorted.
 */
fun timeZones(): List<String> =
    (listOf("UTC") + ZoneId.getAvailableZoneIds()
        .filter { it.contains('/') && it != "UTC" }
        .sorted())
        .also {
            // The filter drops "UTC" itself and keeps only ids with a '/', so "UTC" is first and
            // appears once. Zone ids come from a set, so no other id repeats.
            check(ContractKind.POSTCONDITION, it.first() == "UTC" && it.toSet().size == it.size) { "each once" }
        }

@Composable
fun HandoffView(model: CapGalleryModel, conversation: TemplateConversation) {
    // Without a handoff this view draws nothing.
    val handoff = conversation.handoff ?: return
    val scope = rememberCoroutineScope()
    PersonSays(handoff.words)
    // Without a model, a fixed message naming the template replaces handoff.said.
    ChiefSays(
        if (conversation.model) handoff.said
        else "${conversation.title} can't do that as it is, and this Chief has no " +
            "model to change it with. Your own agent can: ask it to adapt " +
            "${conversation.title} with chief_cap_author."
    )
    // Any current builder run is shown, with accept and discard wired to the model.
    val run = model.chat.current
    if (run != null) BuilderRun(
        run,
        true,
        { scope.launch { model.stopAdapting() } },
        { scope.launch { model.pickUpAdapting() } },
    ) { _, _ -> }
    // Adapting is only offered while this Chief has a model and the conversation is still open.
    if (!model.adapting && conversation.model && conversation.done == null) {
        ChiefButton(
            { scope.launch { model.adapt() } },
            ButtonKind.PRIMARY,
            true,
            enabled = !model.working,
        ) {
            Text("adapt")
        }
    }
    ChiefButton(
        { scope.launch { model.act(TemplateAct.Back) } },
        ButtonKind.QUIET,
        true,
        enabled = !model.working,
    ) {
        Text("not now")
    }
}
