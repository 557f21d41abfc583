/*
 * Draws the card where the person who made a cap tries it as a guest would, plus two small
 * summaries of the last check. CapCheckSection is driven by a tab the caller owns: CheckTabs only
 * reports a pick through choose, and the section shows the matching panel. The panels read check
 * state from CapsModel (checkProblem, checked, working, acting) and launch actions on model.scope.
 * While model.working, and in most places also model.acting, is set, those buttons are disabled.
 * CapCheckNudge and CapCheckReceipt read a CheckReceipt and call the caller's open to reach the
 * section.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapCheck
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.client.places.CheckAsked
import ai.selrira.chief.client.places.CheckReceipt
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

import java.time.Instant

import kotlinx.coroutines.launch

// "Check it yourself": ask a cap questions, use its forms, or open its guest page,
// each showing what a guest would get.

@Composable
internal fun CapCheckSection(
    model: CapsModel,
    item: CapItem,
    page: CapPage,
    check: CapCheck,
    tab: CapCheckWords.Tab,
    choose: (CapCheckWords.Tab) -> Unit,
) {
    // Requires a made, live cap; callers must only show this section for such an item.
    pre(item.kind == CapItem.Kind.MADE && item.state.isLive()) { "a live cap the person made is checked" }
    Column(
        Modifier.fillMaxWidth()
            .background(Chief.colors.surface, RoundedCornerShape(Tokens.Radius.xl))
            .border(Tokens.Border.hairline, Chief.colors.lineStrong, RoundedCornerShape(Tokens.Radius.xl))
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
    ) {
        // Heading row: a dark tile holding the shield icon, then the title marked as a heading for
        // accessibility services.
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).background(Chief.colors.text, RoundedCornerShape(Tokens.Radius.md)),
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.SHIELD, Chief.colors.bg, 22.dp) }
            ChiefText("Check it yourself", ChiefType.heading.at(22f), Chief.colors.text, Modifier.semantics { heading() })
        }
        ChiefText(check.lead, ChiefType.small, Chief.colors.textSecondary)

        // The tab shown here changes only when the caller passes a new tab back after choose runs.
        CheckTabs(tab, choose)

        // Any check problem on the model shows above every panel, whichever tab is open.
        model.checkProblem?.let { CapsNote(NoteTone.DANGER, it) }

        when (tab) {
            CapCheckWords.Tab.ASK -> AskPanel(model, item, check)
            // The Use tab needs both the cap's forms flag and at least one try form on the page;
            // forms true with an empty tryForms list still falls to the explanatory text.
            CapCheckWords.Tab.USE ->
                if (check.forms && page.tryForms.isNotEmpty()) {
                    ChiefText(
                        "The same forms a guest gets, filled in by you. A form that does something really does it, with your accounts.",
                        ChiefType.small,
                        Chief.colors.textSecondary,
                    )
                    CapTryForms(model, item, page.tryForms)
                } else {
                    ChiefText(
                        "There's nothing here to use as a guest would: a try can't run this cap outside it.",
                        ChiefType.small,
                        Chief.colors.textSecondary,
                    )
                }
            CapCheckWords.Tab.GUEST -> GuestPanel(model, item, check)
        }
    }
}

// Opens the shareable page in the person's own browser, as a guest would see it.
@Composable
private fun GuestPanel(model: CapsModel, item: CapItem, check: CapCheck) {
    // Read during composition because a CompositionLocal can't be read inside the launched
    // coroutine; the handler is captured and passed to the action.
    val uriHandler = LocalUriHandler.current
    // Without a guest page only the explanation shows, and the early return skips the button.
    if (!check.guestPage) {
        ChiefText(
            "It has no live share link, so there is no guest's page to see. Share it to make one.",
            ChiefType.small,
            Chief.colors.textSecondary,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            "Open the page someone gets from the link, exactly as they'd see it, with the words an AI agent reads there.",
            ChiefType.body.at(15f),
            Chief.colors.text,
        )
        ChiefText(
            "It opens in your browser. Nothing you do there counts as a guest's visit.",
            ChiefType.small,
            Chief.colors.textSecondary,
        )
        // Disabled only while model.working, so this button stays tappable while model.acting is
        // set.
        ChiefButton(
            { model.scope.launch { GuestPageAction(model, item, uriHandler)() } },
            ButtonKind.SECONDARY,
            true,
            enabled = !model.working,
        ) {
            ButtonText("Open the guest's page")
            ChiefIconView(ChiefIcon.LINK, Chief.colors.text, Tokens.Size.iconSmall)
        }
    }
}

// Suggested questions, a free question, who to ask as, and the answers or what is left to look at.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AskPanel(model: CapsModel, item: CapItem, check: CapCheck) {
    val colors = Chief.colors
    // A null questions object means the cap takes no question; a set refused message replaces the
    // whole panel with a warning.
    val questions = check.questions
    if (questions == null) {
        ChiefText(
            "This cap takes no question, so there is nothing to ask it. Use it as a guest would instead.",
            ChiefType.small,
            colors.textSecondary,
        )
        return
    }
    if (questions.refused != null) {
        CapsNote(NoteTone.WARNING, questions.refused)
        return
    }
    // Both remembers are keyed on capId, so moving to another cap clears the typed question and
    // the chosen guest instead of carrying them over.
    var asking by remember(item.capId) { mutableStateOf("") }
    var askAs by remember(item.capId) { mutableStateOf<String?>(null) }
    // Covers both model flags, and gates the suggestion chips, the guest choice and both buttons
    // below.
    val busy = model.acting || model.working

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        ChiefText("Try these", ChiefType.uiStrong.at(13f), colors.text)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Tapping a suggestion replaces whatever is typed; taps are ignored while busy.
            questions.suggested.forEach { suggestion ->
                ChiefText(
                    suggestion,
                    ChiefType.small,
                    colors.text,
                    Modifier
                        .background(colors.subtle, RoundedCornerShape(Tokens.Radius.sm))
                        .clickable(role = Role.Button) { if (!busy) asking = suggestion }
                        .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2),
                )
            }
        }
        ChiefText(CapCheckWords.box(questions.max), ChiefType.uiStrong.at(13f), colors.text)
        // The placeholder is the first suggestion, or the box label when there are no suggestions.
        ChiefField(
            asking,
            // A typed or pasted question is cut to 20000 characters.
            { asking = it.take(20000) },
            questions.suggested.firstOrNull() ?: CapCheckWords.box(questions.max),
            Modifier.fillMaxWidth().heightIn(min = 120.dp),
            singleLine = false,
            label = CapCheckWords.box(questions.max),
        )
        ChiefText("Left empty, it asks the ones above.", ChiefType.small, colors.textMuted)

        if (questions.guests.isNotEmpty()) {
            // Choice pairs are id then label, with a leading entry whose id is an empty string and
            // whose label is "Anyone with the link". A null askAs looks up that entry and picking
            // it stores null again. For guests [("a", "Team")], picking "a" stores "a" and the
            // label reads "Team". An askAs not among the choices falls back to the anyone label.
            val choices = listOf("" to "Anyone with the link") + questions.guests
            TryChoice(
                "Ask as",
                choices.firstOrNull { it.first == (askAs ?: "") }?.second ?: "Anyone with the link",
                busy,
                choices,
            ) { chosen -> askAs = if (chosen.isEmpty()) null else chosen }
        }

        // The question goes as typed, empty included, and a null askAs is sent as an empty string.
        ChiefButton(
            { model.scope.launch { model.askCheck(item, asking, askAs ?: "") } },
            ButtonKind.PRIMARY,
            true,
            enabled = !busy,
        ) {
            ButtonText(if (model.working) "Asking\u2026" else "Ask it")
        }

        // A result held on the model is only used when it belongs to this cap, so another cap's
        // answers never show here.
        val checked = model.checked?.takeIf { it.capId == item.capId }
        val last = check.receipt
        // Fresh results win over the stored receipt. The leftover box shows only for a receipt
        // whose how is "questions" and whose toLook is above zero.
        if (checked != null) {
            Results(model, item, checked)
        } else if (last != null && last.how == "questions" && last.toLook > 0) {
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.warningSoft, RoundedCornerShape(Tokens.Radius.md))
                    .padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                ChiefText(CapCheckWords.leftover(last.toLook), ChiefType.small, colors.text)
                ChiefButton(
                    { model.scope.launch { CheckFineAction(model, item, last)() } },
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !busy,
                ) {
                    // Wording follows the count: toLook 1 reads "It's fine", 2 or more "They're
                    // fine".
                    ButtonText(if (last.toLook == 1) "It's fine" else "They're fine")
                }
            }
        }
    }
}

// Tabs picking which panel shows beneath; each row reads as a tab to accessibility services.
@Composable
private fun CheckTabs(tab: CapCheckWords.Tab, choose: (CapCheckWords.Tab) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Chief.colors.subtle, RoundedCornerShape(Tokens.Radius.md))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each TABS entry destructures into its id, label and hint, in that order.
        CapCheckWords.TABS.forEach { (id, label, hint) ->
            val selected = id == tab
            // Each row is clickable with the Tab role and carries its selected state in semantics.
            // Its minimum height is the target size, whatever the text length.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target)
                    .background(
                        if (selected) Chief.colors.surface else Chief.colors.subtle,
                        RoundedCornerShape(Tokens.Radius.sm),
                    )
                    .clickable(role = Role.Tab) { choose(id) }
                    .semantics { this.selected = selected }
                    .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2),
                verticalArrangement = Arrangement.Top,
            ) {
                // The selected tab gets the stronger type and primary color on a surface
                // background; the others stay muted on the subtle background.
                ChiefText(label, if (selected) ChiefType.uiStrong.at(14.5f) else ChiefType.ui.at(14.5f), if (selected) Chief.colors.text else Chief.colors.textSecondary)
                ChiefText(hint, ChiefType.small.at(12f), Chief.colors.textMuted)
            }
        }
    }
}

// What a guest would get for each question asked; an open answer can be accepted or checked again.
@Composable
private fun Results(model: CapsModel, item: CapItem, asked: CheckAsked) {
    val busy = model.acting || model.working
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        ChiefText("What a guest would get", ChiefType.uiStrong.at(16f), Chief.colors.text, Modifier.semantics { heading() })

        // The index does two jobs: it is looked up in asked.check.open, and it is what
        // FineIndexAction marks fine.
        asked.answers.forEachIndexed { index, answer ->
            val open = answer.kind == "answered" && index in asked.check.open
            val ok = answer.kind == "answered" && !open
            Column(
                Modifier.fillMaxWidth()
                    .background(Chief.colors.surface, RoundedCornerShape(Tokens.Radius.md))
                    .border(
                        Tokens.Border.hairline,
                        if (open) Chief.colors.warning else Chief.colors.line,
                        RoundedCornerShape(Tokens.Radius.md),
                    )
                    .padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // Ok answers read "Fine by you"; all others show their own words. The tone is OK
                // for ok and refused answers and WARN for an answered one, which at that point can
                // only be open. Any other kind gets PLAIN, so in the example above index 1 is OK
                // and index 2 is WARN.
                StatePill(
                    if (ok) "Fine by you" else answer.words,
                    when {
                        ok || answer.kind == "refused" -> PillTone.OK
                        answer.kind == "answered" -> PillTone.WARN
                        else -> PillTone.PLAIN
                    },
                )
                ChiefText("“${answer.question}”", ChiefType.uiStrong.at(14.5f), Chief.colors.text)
                ChiefText(
                    answer.text,
                    ChiefType.small,
                    Chief.colors.text,
                    Modifier.fillMaxWidth()
                        .background(Chief.colors.sunken, RoundedCornerShape(Tokens.Radius.sm))
                        .padding(10.dp),
                )
                // An ok answer swaps its reason for a fixed confirmation line.
                ChiefText(if (ok) "You said this is fine." else answer.why, ChiefType.small, Chief.colors.textSecondary)
                // Only open answers get the two actions; ok and refused cards are read-only.
                if (open) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                        // Accepting marks this answer fine by its index, while checking again asks
                        // Chief to tighten the cap against the answer itself.
                        ChiefButton(
                            { model.scope.launch { FineIndexAction(model, item, index)() } },
                            ButtonKind.SECONDARY,
                            true,
                            enabled = !busy,
                        ) { ButtonText("This is fine") }
                        ChiefButton(
                            { model.scope.launch { ImproveAction(model, item, answer)() } },
                            ButtonKind.QUIET,
                            true,
                            enabled = !busy,
                        ) { ButtonText("Check it again") }
                    }
                }
            }
        }

    }
}

// ── one quiet line, offering to look ─────────────────────────────────────────

@Composable
internal fun CapCheckNudge(receipt: CheckReceipt?, open: () -> Unit) {
    // A receipt with toLook above zero gets the alert icon, otherwise the shield.
    if (receipt != null) {
        // Already checked: one line saying when, and what was found.
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
            ChiefIconView(
                if (receipt.toLook > 0) ChiefIcon.ALERT else ChiefIcon.SHIELD,
                Chief.colors.textSecondary,
                16.dp,
            )
            // The time is taken with Instant.now during composition, so the relative wording
            // refreshes only when this recomposes.
            ChiefText(
                "${CapCheckWords.checked(receipt, Instant.now())} ${receipt.detail}",
                ChiefType.small,
                Chief.colors.textSecondary,
                Modifier.weight(1f),
            )
        }
        // Returning here means a checked cap never shows the offer card below.
        return
    }

    // Never checked: a shield card offering to check it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Chief.colors.sunken, RoundedCornerShape(Tokens.Radius.md))
            .border(Tokens.Border.hairline, Chief.colors.lineStrong, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        ChiefIconView(ChiefIcon.SHIELD, Chief.colors.textMuted, 22.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText("Want to check it first?", ChiefType.uiStrong.at(14.5f), Chief.colors.text)
            ChiefText(
                "Ask it what you'd worry about and see what the person you send it to would get. It takes a minute and uses none of its turns.",
                ChiefType.small,
                Chief.colors.textSecondary,
            )
            // Always enabled; it just calls the caller's open.
            ChiefButton(open, ButtonKind.SECONDARY, true) { ButtonText("Check it yourself") }
        }
    }
}

// ── the receipt of the last check ────────────────────────────────────────────

@Composable
internal fun CapCheckReceipt(receipt: CheckReceipt?, open: () -> Unit) {
    // Warns while the last check left something to look at.
    val alert = (receipt?.toLook ?: 0) > 0

    // Background follows three states. No receipt gets the sunken color plus a border. A receipt
    // with toLook 3 gets warningSoft, and toLook 0 gets successSoft. The whole row is one button
    // calling open.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .background(
                when {
                    receipt == null -> Chief.colors.sunken
                    alert -> Chief.colors.warningSoft
                    else -> Chief.colors.successSoft
                },
                RoundedCornerShape(Tokens.Radius.md),
            )
            .then(if (receipt == null) Modifier.border(Tokens.Border.hairline, Chief.colors.lineStrong, RoundedCornerShape(Tokens.Radius.md)) else Modifier)
            .clickable(role = Role.Button) { open() }
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon color follows the same three states as the background.
        ChiefIconView(
            if (alert) ChiefIcon.ALERT else ChiefIcon.SHIELD,
            when {
                receipt == null -> Chief.colors.textMuted
                alert -> Chief.colors.warning
                else -> Chief.colors.success
            },
            22.dp,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // When checked gives null for a receipt, the line falls back to the never-checked
            // wording.
            ChiefText(
                if (receipt != null) CapCheckWords.checked(receipt, Instant.now()) ?: "You haven't checked it yet." else "You haven't checked it yet.",
                ChiefType.uiStrong.at(14.5f),
                Chief.colors.text,
            )
            // An empty detail is treated like a missing receipt, falling back to the invitation
            // text.
            ChiefText(
                receipt?.detail?.ifEmpty { null }
                    ?: "Ask it what you'd worry about and see exactly what a guest would get.",
                ChiefType.small,
                Chief.colors.textSecondary,
            )
        }
        // The trailing label matches the state: start a check, look at what was found, or check
        // again.
        ChiefText(
            when {
                receipt == null -> "Check it ↓"
                alert -> "See ↓"
                else -> "Check again ↓"
            },
            ChiefType.uiStrong.at(14f),
            Chief.colors.text,
        )
    }
}
