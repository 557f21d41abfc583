/*
 * Builds the About you page as a pull-to-refresh column. The column shows the card's changes since
 * the last look, the whole card behind a fold, and a shelf for adding a line. Every write goes
 * through model.act with a card action, such as removeCardLine, editCardLine, addCardLine or
 * markCardSeen. Each control reads model.busy by key to disable itself or show a spinner: "card:"
 * plus the line id for one line, "card-add" for adding, and "card-seen" for marking read. Fold and
 * edit state live only in each composable; the card data comes in from the model's AboutYou.
 */
package ai.selrira.chief.places.memory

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
    // The refresh indicator follows model.refreshing, so the spinner shows for as long as the
    // model reports a refresh, not just while the gesture lasts.
    PullToRefreshBox(isRefreshing = model.refreshing, onRefresh = { model.refresh() }) {
        MemoryColumn { AboutYouPageColumnContent(model, colors) }
    }
}

/**
 * The whole card, folded behind one tap.
 */
@Composable
fun WholeCard(model: ProjectsModel, card: AboutYou.Card) {
    // Held with remember rather than rememberSaveable, so unlike the add shelf's fields the fold
    // does not survive saved-state restoration and comes back closed.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // The click label names the action a tap would take, while stateDescription below reports
        // the current state, so a screen reader hears both.
        val toggle = if (open) "Folds it" else "Opens it"
        Row(
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(onClickLabel = toggle, role = Role.Button) { open = !open }
                .semantics {
                    stateDescription = if (open) "Open" else "Closed"
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            // The chevron turns 90 degrees when open and points sideways when folded.
            PlaceIconView(
                PlaceIcon.of(ChiefIcon.CHEVRON),
                Chief.colors.textSecondary,
                12.dp,
                Modifier.rotate(if (open) 90f else 0f),
            )
            // The count comes from card.lines.size, so a card of 7 lines reads "Your whole card
            // (7)" whether or not it is open.
            ChiefText(
                "Your whole card (${card.lines.size})",
                ChiefType.uiStrong.at(14f),
                Chief.colors.textSecondary,
            )
        }
        if (open) {
            if (card.lines.isEmpty()) {
                ProjectsCaption("Your card holds no lines now.")
            } else {
                // An empty map means no row in the whole card shows earlier wording, even for a
                // line that also appears under Reworded above.
                CardLines(card.lines, model, was = emptyMap())
            }
        }
    }
}

/**
 * The card's lines, each with its remove and edit actions.
 */
@Composable
fun CardLines(lines: List<CardLine>, model: ProjectsModel, was: Map<String, String>) {
    // Rows are keyed by lineId, so duplicate ids within one list would collide.
    ManageList(lines, { it.lineId }) { line ->
        LineRow(
            id = line.lineId,
            text = line.text,
            date = AboutYouWords.lineDate(line),
            icon = if (line.yours) ChiefIcon.PERSON else ChiefIcon.MEMORY,
            editable = true,
            busy = model.busy.contains("card:" + line.lineId),
            removedNote = "It comes off your card, and Chief won't write it there again.",
            keepLabel = "",
            editLimit = 200,
            onRemove = { model.act { removeCardLine(line.lineId) } },
            was = was[line.lineId],
            sources = line.sources,
            onEdit = { text, ack ->
                model.act {
                    editCardLine(line.lineId, text)
                    // ack runs only after editCardLine returns within the same act block, so the
                    // row is told the edit landed only once the call completes normally.
                    ack()
                }
            },
        )
    }
}

/**
 * A shelf for adding a line of your own to the card.
 */
@Composable
fun AddLine(model: ProjectsModel, you: AboutYou, card: AboutYou.Card) {
    val colors = Chief.colors
    // Both fields use rememberSaveable, so an open shelf and a half-typed line survive saved-state
    // restoration.
    var adding by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    // "card-add" is the same key DroppedRow checks, so adding here and saving back a dropped line
    // share one busy state.
    val busy = model.busy.contains("card-add")

    if (!adding) {
        ChiefButton(
            onClick = { adding = true },
            kind = ButtonKind.SECONDARY,
            true,
        ) {
            Text("Add something Chief should know about you")
        }
        // While closed, only the opening button is drawn, and the early return skips the whole
        // editor.
        return
    }

    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        FieldLabel(
            "Add something Chief should know about you",
            AboutYouWords.addHint(you, card),
        )
        MemoryEditor(
            text,
            { text = it },
            minHeight = 64.dp,
            placeholder = "In your words, one line of up to 200 characters",
        )
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefButton(
                onClick = {
                    val line = text
                    model.act {
                        addCardLine(line)
                        // The shelf closes and clears only after addCardLine returns in the same
                        // block, so a failed add leaves the typed text in place.
                        adding = false
                        text = ""
                    }
                },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = text.isNotBlank() && !busy,
            ) {
                Text("Add to your card")
            }
            ChiefButton(
                onClick = { adding = false; text = "" },
                kind = ButtonKind.QUIET,
                true,
                enabled = !busy,
            ) {
                Text("Keep as you said it")
            }
            if (busy) Spinner()
        }
    }
}

/**
 * The card: what changed since your last look, the whole card, and the add shelf.
 */
@Composable
fun CardParts(model: ProjectsModel, you: AboutYou, card: AboutYou.Card) {
    val changes = you.changes
    val seen = AboutYouWords.heading(card)
    ChiefText(seen, ChiefType.small, Chief.colors.textSecondary)

    // day may be null, and each message below then drops its "on $day" part.
    val day = AboutYouWords.day(you.seenAt)
    // Exactly one of three branches runs: first look, nothing changed, or a list of changes.
    if (changes.firstLook) {
        // On the first look the card prints whole, in order.
        CardGroup("What Chief knows about you", card.lines, model, emptyMap())
    } else if (!changes.anything) {
        ProjectsCaption(
            if (day != null) "Nothing new since you looked on $day." else "Nothing new since you looked.",
        )
    } else {
        ChiefText(
            if (day != null) "What changed since you last looked on $day" else "What changed since you last looked",
            ChiefType.uiStrong.at(15f),
            Chief.colors.text,
        )
        // Both filters keep the card's own order, not the order of the change sets. For card lines
        // a, b, c with c added and a reworded, Reworded shows a and New shows c.
        val reworded = card.lines.filter { it.lineId in changes.reworded }
        val `new` = card.lines.filter { it.lineId in changes.added }
        // changes.reworded doubles as the earlier-wording map, keyed by line id.
        if (reworded.isNotEmpty()) CardGroup("Reworded", reworded, model, changes.reworded)
        if (`new`.isNotEmpty()) CardGroup("New", `new`, model, emptyMap())
        // Dropped lines are no longer in card.lines, so they come straight from changes.dropped
        // rather than from a filter.
        if (changes.dropped.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ManageSectionLabel("No longer on your card")
                ManageList(changes.dropped, { it.lineId }) { line -> DroppedRow(model, line) }
            }
        }
    }
    // Mark as read appears whenever something changed. This check is separate from the branches
    // above, so it also applies when firstLook is set and anything is true.
    if (changes.anything) {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefButton(
                onClick = { model.act { markCardSeen() } },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = !model.busy.contains("card-seen"),
            ) {
                Text("Mark as read")
            }
            if (model.busy.contains("card-seen")) Spinner()
        }
    }
    // After the first look the whole card sits folded below the changes;
    // the add shelf is always shown.
    if (!changes.firstLook) WholeCard(model, card)
    AddLine(model, you, card)
}

/**
 * Lines under a section label; reworded lines carry the words they replaced.
 */
@Composable
fun CardGroup(label: String, lines: List<CardLine>, model: ProjectsModel, was: Map<String, String>) {
    // Fails fast on an empty label; every caller in this file passes a fixed, non-empty heading.
    pre(label.isNotEmpty()) { "a group has a label" }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ManageSectionLabel(label)
        if (lines.isEmpty()) {
            ProjectsCaption("Your card holds no lines now.")
        } else {
            CardLines(lines, model, was)
        }
    }
}

/**
 * A line that came off the card, with a way to put it back in your own words.
 */
@Composable
fun DroppedRow(model: ProjectsModel, line: DroppedLine) {
    // Keyed by lineId, so if this slot starts showing a different dropped line, editing and draft
    // reset to that line's values.
    var editing by rememberSaveable(line.lineId) { mutableStateOf(false) }
    // The draft starts as the dropped line's own wording, ready to be reworded.
    var draft by rememberSaveable(line.lineId) { mutableStateOf(line.text) }
    val adding = model.busy.contains("card-add")

    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        SelectionContainer {
            ChiefText(line.text, ChiefType.body, Chief.colors.text)
        }
        if (editing) {
            FieldLabel("In your words", "one line, up to 200 characters")
            MemoryEditor(
                draft,
                { draft = it },
                minHeight = 64.dp,
                placeholder = "In your words",
            )
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefButton(
                    onClick = {
                        model.act {
                            // draft is read when the act block runs, not when the button is
                            // tapped.
                            addCardLine(draft)
                            editing = false
                        }
                    },
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = draft.isNotBlank() && !adding,
                ) {
                    Text("Keep it")
                }
                // Putting it away keeps the draft, so reopening shows the last edit rather than
                // the original text.
                ChiefButton(
                    onClick = { editing = false },
                    kind = ButtonKind.QUIET,
                    true,
                ) {
                    Text("Put it away")
                }
                if (adding) Spinner()
            }
        } else {
            ChiefButton(
                onClick = { editing = true },
                kind = ButtonKind.QUIET,
                true,
            ) {
                Text("Save it back.")
            }
        }
    }
}
