package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws one waiting card: title, pill, lines, quote, asker line, then either the
// hold line or the answer actions, the overflow menu and any refusal.
@Composable
internal fun AskCard(
    item: WaitingItem,
    viaTablet: Boolean,
    failure: ChiefError?,
    answer: (WaitingItem, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    val card = item.card
    pre(card != null) { "AskCard renders one card; WaitingFeedLive splits cards from rows" }
    // The early return stops a null card from rendering even if pre lets execution continue, and
    // it smart-casts card to non-null below.
    if (card == null) return
    val colors = Chief.colors

    // Deny goes last among the inline answers; "more" actions go to the overflow menu.
    val shown = shownActions(item)
    val deny = shown.filter { it.id == "deny" }
    // Deny is kept out of the menu even when marked more, so it always stays inline.
    val more = shown.filter { it.more && it.id != "deny" }
    val answers = (shown - deny.toSet() - more.toSet())
    val border = if (card.warn) BorderStroke(1.dp, colors.line)
        else BorderStroke(2.dp, colors.accent)
    val ds = Tokens.Space
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = ds.s2)
            .border(border, RoundedCornerShape(12.dp))
            .background(colors.surface, RoundedCornerShape(12.dp))
            .padding(ds.s4),
        verticalArrangement = Arrangement.spacedBy(ds.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ds.s3), verticalAlignment = Alignment.Top) {
            // Copied into a local so it stays non-null inside the click lambda.
            val href = item.href
            val titleMod = if (href == null) Modifier.weight(1f)
                else Modifier.weight(1f).clickable { open(href) }
            Box(modifier = titleMod) { ChiefText(item.title, ChiefType.uiStrong, colors.text) }
            Box(Modifier.background(if (card.warn) colors.warningSoft else colors.accentSoft, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)) {
                ChiefText(card.pill.uppercase(), ChiefType.label.at(11f), if (card.warn) colors.warning else colors.accentText, maxLines = 1)
            }
        }
        for (l in card.lines) ChiefText(l, ChiefType.small, colors.textSecondary)
        card.quote?.let { q ->
            Box(Modifier.fillMaxWidth().background(colors.subtle, RoundedCornerShape(8.dp))
                .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2)) {
                ChiefText("“$q”", ChiefType.small, colors.text)
            }
        }
        val org = item.org
        if (org == null) ChiefText(WaitingWords.asked(card.asked, item.at), ChiefType.small, colors.textSecondary)
        else TaggedLine(org.name, WaitingWords.asked(card.asked, item.at), 2)

        val held = heldUntil(item)
        // While held, only the hold line shows and the inline answers are hidden.
        if (held != null) {
            HeldLine(item, held, answer)
        } else {
            Answers(answers + deny, viaTablet) { a, note -> answer(item, a, note) }
        }

        // More actions never join the inline answers, so on a tablet or while held they are not
        // offered at all.
        if (more.isNotEmpty() && !viaTablet && held == null) {
            ManageMore(
                more.map { a -> MenuAction(a.label) { answer(item, a, "") } },
                "More answers for ${item.title}",
            )
        }
        // The refusal shows whether or not the item is held.
        failure?.let { Refusal(it, open) }
    }
}
