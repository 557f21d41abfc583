package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.CardCleared
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOpenProjects
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds the card to model.answering before committing, which disables this card's Undo button in
 * ClosedLine. The idempotency key is new on each call, so two clicks send two ops with different
 * keys.
 */
private suspend fun itemRowRunAnyway(model: ChatModel, card: Card) {
    model.answering = model.answering + card.id
    runAnyway(model, card)
}

private suspend fun itemRowDone(model: ChatModel, card: Card) {
    model.answering = model.answering + card.id
    model.act(card, CardAction.DONE)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ItemRow(card: Card, model: ChatModel, busy: Boolean, reply: (() -> Unit)?, modifier: Modifier) {
    val scope = model.scope
    val openPlace = LocalOpenPlace.current
    val openProjects = LocalOpenProjects.current
    val projects = card.projectSuggestion
    val drift = card.filingDrift
    // Run anyway appears only on held_wake cards that offer it. By the rule below, held_wake cards
    // never show Done.
    val runs = card.kind == "held_wake" && card.offers("run_anyway")
    // "Done" shows for project suggestions, or for plain cards that offer it.
    val done = projects || (!drift && card.kind != "held_wake" && card.offers("done"))
    // With no button to show, nothing is emitted, so no empty FlowRow takes up space.
    if (!projects && !drift && !runs && !done && reply == null) {
        return
    }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        if (projects) {
            CardRowButton(
                "Open Projects",
                ButtonKind.PRIMARY,
                onClick = { openProjects() },
            )
        }
        if (drift) {
            // When filingDriftSpace is null, Spaces opens without a space being chosen first.
            CardRowButton(
                "Open the Space",
                ButtonKind.PRIMARY,
                onClick = {
                    card.filingDriftSpace?.let { model.spaces.choose(it) }
                    openPlace(Place.SPACES)
                },
            )
        }
        // The action buttons are disabled while busy. The two Open buttons stay enabled.
        if (runs) {
            CardRowButton(
                "Run anyway",
                ButtonKind.SECONDARY,
                enabled = !busy,
                onClick = { scope.launch { itemRowRunAnyway(model, card) } },
            )
        }
        if (done) {
            CardRowButton(
                "Done",
                ButtonKind.SECONDARY,
                enabled = !busy,
                onClick = { scope.launch { itemRowDone(model, card) } },
            )
        }
        if (reply != null) {
            CardRowButton(
                "Reply",
                ButtonKind.QUIET,
                enabled = !busy,
                onClick = reply,
            )
        }
    }
}

@Composable
fun ClosedLine(card: Card, model: ChatModel) {
    val c = Chief.colors
    val scope = model.scope
    val cleared = card.closure?.cleared
    if (cleared != null) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            val what = "Cleared by Chief: ${cleared.words}"
            ChiefText(
                text = what,
                style = ChiefType.small,
                color = c.textSecondary,
                modifier = Modifier.weight(1f),
            )
            ChiefButton(
                onClick = remember(scope, model, card, cleared) {
                    { closedLineClearedAction(scope, model, card, cleared) }
                },
                kind = ButtonKind.QUIET,
                compact = true,
                enabled = card.id !in model.answering,
            ) {
                ChiefText(
                    text = "Undo",
                    style = ChiefType.small,
                    color = Chief.colors.textSecondary,
                )
            }
        }
    } else {
        // Used when there is no closure or the closure has no cleared part.
        val words = CardClosed.words(card)
        ChiefText(
            text = words,
            style = ChiefType.small,
            color = c.textSecondary,
            modifier = Modifier.semantics { contentDescription = words },
        )
    }
}

private fun closedLineClearedAction(
    scope: CoroutineScope,
    model: ChatModel,
    card: Card,
    cleared: CardCleared,
) {
    // Undo brings the card the Chief cleared back to the person.
    scope.launch {
        model.answering = model.answering + card.id
        try {
            model.bringBack(card, cleared)
        } finally {
            model.answering = model.answering - card.id
        }
    }
}
