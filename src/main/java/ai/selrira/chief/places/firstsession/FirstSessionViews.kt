/*
 * Renders the first-session onboarding from server data: an inline question card, a bottom sheet
 * with either the Google welcome or the team invitation, and the pieces both share. Every view
 * reads and writes one FirstSessionModel, whose fields (sending, inviting, connecting,
 * awaitingConsent, the problem texts) drive spinners, enabled states and errors. Taps go back to
 * the model (answer, read, opening) or to callbacks the caller supplies (begin, follow, open).
 * Consent runs in a fixed order: the welcome button sets awaitingConsent and opens the browser,
 * and when the screen resumes, the sheet reads the session again and chooses between
 * stoppedBeforeGoogle and closing.
 */
package ai.selrira.chief.places.firstsession

import ai.selrira.chief.client.places.FirstAnswerChoice
import ai.selrira.chief.client.places.FirstQuestion
import ai.selrira.chief.client.places.FirstSessionCard
import ai.selrira.chief.client.places.FirstSessionInvite
import ai.selrira.chief.client.places.FirstSessionLink
import ai.selrira.chief.client.places.FirstSessionTeam
import ai.selrira.chief.client.places.FirstSessionWelcome
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.keys.logoVector
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The first conversation's views — the server-driven onboarding the native app
 * only renders: the question card with its answer bubbles, the welcome sheet that
 * shows the server's consent words and opens the web page in the browser for the
 * Google step, and the team invitation card.
 */

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FirstSessionCardView(
    first: FirstSessionModel,
    card: FirstSessionCard,
    begin: (String) -> Unit,
    follow: (FirstSessionLink) -> Unit,
) {
    val colors = Chief.colors
    // While the reading is still being counted, read the session again every 30 seconds.
    LaunchedEffect(card.reading?.counted == true) {
        while (card.reading?.counted == true) {
            delay(30_000L)
            first.read()
        }
    }
    // Holds the question only while the soft keyboard is up, so the card shrinks to just the asked
    // line. For example, with the keyboard shown and a question present, only its asked text
    // renders. With the keyboard hidden, or no question, it is null and the full card renders.
    val availability = if (WindowInsets.isImeVisible) {
            card.question
        } else {
            null
        }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = Tokens.Width.conversation).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            if (availability != null) {
                ChiefText(availability.asked, ChiefType.uiStrong, colors.text)
            } else {
                // Title, reading, connect line and answers all depend on a question being present.
                // With no question, only the problem text and the next link can appear.
                card.question?.let {
                    ChiefText(card.title, ChiefType.heading.at(17f), colors.text, Modifier.semantics { heading() })
                    card.reading?.let { reading ->
                        val hasConsequence = reading.read != null
                        // Joins the reading's line and its read part with one space, for example
                        // "line" and "read" give "line read". Without a read part, the line stands
                        // alone.
                        val text = if (hasConsequence) {
                            "${reading.line} ${reading.read}"
                        } else {
                            reading.line
                        }
                        ChiefText(text, ChiefType.small, colors.textSecondary)
                    }
                    card.connect?.let { connect ->
                        ChiefText(connect.line, ChiefType.small, colors.textSecondary)
                        ChiefText(
                            connect.action,
                            ChiefType.small,
                            colors.accentText,
                            Modifier.clickable(role = Role.Button) { follow(connect.link) },
                        )
                    }
                    Asking(first, card, it, begin)
                }
                // Shown outside the question block, so an answer error still appears after the
                // question is gone.
                first.answerProblem?.let { ChiefText(it, ChiefType.small, colors.danger) }
                card.next?.let { next ->
                    ChiefText(
                        next.words,
                        ChiefType.small,
                        colors.accentText,
                        Modifier.clickable(role = Role.Button) { follow(next.link) },
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FirstSessionSheetView(
    chat: ChatModel,
    which: FirstSessionSheet,
) {
    val colors = Chief.colors
    val first = chat.firstSession
    val context = LocalContext.current
    // The single way this sheet closes itself: dismissing, Skip, Close, Done and the return from a
    // finished consent all clear first.sheet through it.
    val close: () -> Unit = { first.sheet = null }
    // Keyed on which sheet, so switching between WELCOME and INVITE calls opening() and read()
    // again. Recomposing with the same sheet does not.
    LaunchedEffect(which) {
        first.opening()
        first.read()
    }
    val owner = LocalLifecycleOwner.current
    val lifecycle by owner.lifecycle.currentStateAsState()
    // Keyed on whether the screen is resumed, so it runs each time the app comes back to the front
    // or leaves it, including the return from the browser tab opened for consent.
    LaunchedEffect(lifecycle.isAtLeast(Lifecycle.State.RESUMED)) {
        // Does nothing unless the screen is resumed and a consent trip was started by the welcome
        // button's consent callback. Any other resume is ignored.
        if (!lifecycle.isAtLeast(Lifecycle.State.RESUMED) || !first.awaitingConsent) {
            return@LaunchedEffect
        }
        // Cleared before reading, so a later resume does not repeat the check for the same trip.
        first.awaitingConsent = false
        first.read()
        // A welcome still present after the fresh read means Google was not connected, so the
        // model is told the user stopped before Google. Otherwise the step is done and the sheet
        // closes.
        if (first.session?.welcome != null) {
            first.stoppedBeforeGoogle()
        } else {
            close()
        }
    }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Tokens.Space.s5)
                .padding(bottom = Tokens.Space.s7),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            val session = first.session
            val welcome = session?.welcome
            val invite = session?.invite
            // Branch order matters. Matching content wins, then the settled message, and anything
            // else shows a spinner while the session loads. For example, which == WELCOME with no
            // welcome and settled true shows "Google is already connected."
            when {
                which == FirstSessionSheet.WELCOME && welcome != null ->
                    FirstWelcomeView(
                        first,
                        welcome,
                        consent = { page ->
                            first.awaitingConsent = true
                            openInBrowser(context, page)
                        },
                        skip = close,
                        page = { openInBrowser(context, it) },
                    )
                which == FirstSessionSheet.INVITE && invite != null -> {
                    FirstTeamCard(
                        first,
                        invite,
                        session.team,
                        open = { link ->
                            close()
                            chat.follow(link)
                        },
                    )
                    ChiefButton(close, ButtonKind.QUIET, fullWidth = true) { ButtonText("Close") }
                }
                // Reached once the model is settled but the session has no part for the requested
                // sheet. The message depends only on which sheet was asked for.
                first.settled -> {
                    ChiefText(
                        if (which == FirstSessionSheet.WELCOME) {
                            "Google is already connected."
                        } else {
                            "Chief can't send invitations here yet."
                        },
                        ChiefType.body,
                        colors.textSecondary,
                    )
                    ChiefButton(close, ButtonKind.QUIET, fullWidth = true) { ButtonText("Done") }
                }
                else -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.size(24.dp),
                        color = colors.textMuted,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Asking(
    first: FirstSessionModel,
    card: FirstSessionCard,
    question: FirstQuestion,
    begin: (String) -> Unit,
) {
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(question.asked, ChiefType.uiStrong, colors.text)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // All answers are disabled while any answer is sending. Only the bubble whose id
            // equals first.sending shows the spinner instead of its mark.
            question.answers.forEach { answer ->
                Bubble(
                    text = answer.label,
                    enabled = first.sending == null,
                    loading = first.sending == answer.id,
                    icon = { AnswerMark(answer) },
                    onClick = { first.answer(question, answer, card.conversationId) },
                )
            }
            // The free-form bubble never shows a spinner. It hands the question's begins text to
            // the caller instead of answering through the model, and it is still disabled while an
            // answer is sending.
            Bubble(
                text = card.other,
                enabled = first.sending == null,
                loading = false,
                icon = { },
                onClick = { begin(question.begins) },
            )
        }
    }
}

@Composable
private fun AnswerMark(answer: FirstAnswerChoice) {
    val colors = Chief.colors
    // Remembered per mark and evenOdd pair, so the vector is rebuilt only when either changes.
    // With no mark, it is null.
    val vector = answer.mark?.let { mark -> remember(mark, answer.evenOdd) { logoVector(mark, answer.evenOdd) } }
    // A logo vector is preferred. Without one, a letter badge is drawn, and with neither, the
    // bubble has no icon.
    vector?.let { image ->
        Icon(
            image,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.text,
        )
    } ?: run {
        answer.letter?.let { letter ->
            Box(
                Modifier.size(18.dp).background(colors.subtle, RoundedCornerShape(Tokens.Radius.sm)),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(letter, ChiefType.uiStrong.at(12f), colors.textSecondary)
            }
        }
    }
}

@Composable
private fun Bubble(
    text: String,
    enabled: Boolean,
    loading: Boolean,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val colors = Chief.colors
    // 50 is a percent of the shorter side, which gives the bubble fully rounded pill ends.
    val shape = RoundedCornerShape(50)
    // The minimum height keeps each bubble at least the token touch-target size even for short
    // labels.
    Row(
        Modifier
            .heightIn(min = Tokens.Size.target)
            .background(colors.surface, shape)
            .border(Tokens.Border.hairline, colors.lineStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Tokens.Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the icon's slot, so the label does not shift while an answer is
        // sending.
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(16.dp),
                color = colors.textSecondary,
                strokeWidth = 2.dp,
            )
        } else {
            icon()
        }
        ChiefText(text, ChiefType.ui, colors.text, maxLines = 1)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FirstTeamCard(
    first: FirstSessionModel,
    invite: FirstSessionInvite,
    team: FirstSessionTeam?,
    open: (FirstSessionLink) -> Unit,
    onSubmit: () -> Unit = { },
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The state holder itself is kept so sendTeamInvite receives it rather than a copy of the text
    // taken at tap time.
    val typed = remember { mutableStateOf("") }
    var text by typed
    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        ChiefText(invite.title, ChiefType.heading.at(19f), colors.text, Modifier.semantics { heading() })
        ChiefText(invite.lead, ChiefType.body, colors.textSecondary)
        // A closed invite hides the field and button. Problem, done, left-words and team lines
        // below still show.
        if (!invite.closed) {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefField(
                    text,
                    { text = it },
                    invite.placeholder,
                    Modifier.fillMaxWidth(),
                    style = ChiefType.body,
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                )
                // Launched in the card's scope because sending suspends. It goes away with the
                // card. onSubmit is passed through to sendTeamInvite.
                ChiefButton(
                    onClick = {
                        scope.launch { sendTeamInvite(first, typed, onSubmit) }
                    },
                    kind = ButtonKind.PRIMARY,
                    fullWidth = true,
                    enabled = !first.inviting && text.isNotBlank(),
                ) {
                    if (first.inviting) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = LocalContentColor.current,
                            strokeWidth = 2.dp,
                        )
                    }
                    ButtonText(invite.action)
                }
            }
        }
        first.inviteProblem?.let { ChiefText(it, ChiefType.small, colors.danger) }
        first.inviteDone?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        invite.leftWords?.let { ChiefText(it, ChiefType.small, colors.textMuted) }
        team?.let { state ->
            if (state.here.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                    ChiefText(invite.hereLabel, ChiefType.small, colors.textMuted)
                    state.here.forEachIndexed { index, teammate ->
                        val separator = if (index + 1 < state.here.size) "," else ""
                        val link = teammate.link
                        // Teammates with a link render as accent-colored buttons that call open.
                        // Those without one render as plain muted text.
                        link?.let {
                            ChiefText(
                                teammate.name + separator,
                                ChiefType.small,
                                colors.accentText,
                                Modifier.clickable(role = Role.Button) { open(it) },
                            )
                        } ?: ChiefText(teammate.name + separator, ChiefType.small, colors.textMuted)
                    }
                }
            }
            // The unconfirmed line is the clickable action followed by the rest of its words in
            // muted text, laid out in one flow row.
            state.unconfirmed?.let { unconfirmed ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                    ChiefText(
                        unconfirmed.action,
                        ChiefType.small,
                        colors.accentText,
                        Modifier.clickable(role = Role.Button) { open(unconfirmed.link) },
                    )
                    ChiefText(unconfirmed.rest, ChiefType.small, colors.textMuted)
                }
            }
        }
    }
}

/** The server's warning about Google, shown in a pale info band. */
@Composable
internal fun GoogleWarningNote(words: String) {
    // An empty warning breaks this precondition, so callers pass only a real warning.
    pre(words.isNotEmpty()) { "the warning in words" }
    val colors = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.infoSoft, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        ChiefIconView(ChiefIcon.INFO, colors.info, 18.dp)
        // Weight 1 lets the text take the width left after the icon and wrap there instead of
        // pushing the icon out.
        ChiefText(words, ChiefType.small, colors.text, Modifier.weight(1f))
    }
}

@Composable
internal fun FirstTeamStepView(
    first: FirstSessionModel,
    invite: FirstSessionInvite,
    team: FirstSessionTeam?,
    open: (FirstSessionLink) -> Unit,
    onward: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
    ) {
        HaloMark(44.dp)
        // onward goes to the card as its onSubmit as well as to the quiet button below, so both
        // sending an invite and moving on lead to the same callback.
        FirstTeamCard(first, invite, team, open, onward)
        ChiefButton(onward, ButtonKind.QUIET, fullWidth = true) { ButtonText(invite.onward) }
    }
}

@Composable
internal fun FirstWelcomeView(
    first: FirstSessionModel,
    welcome: FirstSessionWelcome,
    consent: (String) -> Unit,
    skip: () -> Unit,
    page: (String) -> Unit,
) {
    val colors = Chief.colors
    // The scope belongs to this view, so a consent request still running is cancelled if the
    // welcome leaves composition.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
    ) {
        HaloMark(44.dp)
        ChiefText(
            welcome.title,
            ChiefType.display,
            colors.text,
            Modifier.semantics { heading() },
        )
        ChiefText(welcome.lead, ChiefType.voice, colors.text)
        ChiefText(welcome.reads, ChiefType.body, colors.textSecondary)
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            ChiefText(welcome.disclosure, ChiefType.small, colors.textSecondary)
            // The same privacy page is also linked in the footer row below. Both open
            // welcome.privacy through page.
            ChiefText(
                "Privacy policy",
                ChiefType.small,
                colors.accentText,
                Modifier.clickable(role = Role.Button) { page(welcome.privacy) },
            )
        }
        GoogleWarningNote(welcome.warning)
        first.connectProblem?.let { ChiefText(it, ChiefType.small, colors.danger) }
        // The consent callback is handed to requestGoogleConsent rather than called here. In the
        // sheet, that callback marks the model as awaiting consent and opens the page.
        ChiefButton(
            onClick = {
                scope.launch { requestGoogleConsent(first, welcome, consent) }
            },
            kind = ButtonKind.PRIMARY,
            fullWidth = true,
            enabled = !first.connecting,
        ) {
            if (first.connecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp,
                )
            }
            ButtonText(welcome.action)
        }
        ChiefButton(skip, ButtonKind.QUIET, fullWidth = true) { ButtonText(welcome.skip) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            ChiefText(
                "Privacy",
                ChiefType.small,
                colors.accentText,
                Modifier.clickable(role = Role.Button) { page(welcome.privacy) },
            )
            ChiefText(
                "Terms",
                ChiefType.small,
                colors.accentText,
                Modifier.clickable(role = Role.Button) { page(welcome.terms) },
            )
        }
    }
}

internal fun openInBrowser(context: Context, url: String) {
    // Only http and https addresses pass this precondition, since the page is opened in a browser
    // tab.
    pre(url.startsWith("http://") || url.startsWith("https://")) { "a page on the web" }
    try {
        // Opens the page in a Custom Tab that shows the page title, launched from the given
        // context.
        CustomTabsIntent
            .Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(context, Uri.parse(url))
    } catch (_: ActivityNotFoundException) {
        // No browser to open the page in.
    }
}
