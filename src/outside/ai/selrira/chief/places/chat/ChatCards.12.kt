/*
 * Draws one chat card in a Compose UI and turns the taps on it into suspend calls on ChatModel,
 * launched in a coroutine scope. ChatCardView reads the model's answered map, waiting set, card
 * list and account generation to decide whether a card is open, pending or closed. It then builds
 * either the full open body or a short closed line. Options that need a device unlock go through
 * the system screen-lock activity, and the answer is checked against the model again when the
 * result comes back. The smaller composables below each own a little remembered state, such as an
 * open dialog, a draft or an edit, and report back through callbacks or their own coroutine scope.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentSetupOutcome
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardCleared
import ai.selrira.chief.client.places.CardLesson
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.client.places.CardQuieter
import ai.selrira.chief.client.places.NotUsefulReason
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.agents.openGmail
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ChiefTheme
import ai.selrira.chief.theme.HeldAllows
import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One card by kind, with the quiet controls always within reach. */
@Composable
fun ChatCardView(
    card: Card,
    model: ChatModel,
    scope: CoroutineScope,
    openLink: (Place) -> Unit,
    onTreat: (CardOption?) -> Unit,
) {
    // Opens plain links and tool links, and is passed to openTool, completeSetup and openLink so
    // those calls can open a URI themselves.
    val urlHandler = LocalUriHandler.current
    val context = LocalContext.current
    // A non-null entry means the model has already recorded an answer for this card id, and its
    // outcome becomes the closed line.
    val answered = model.answered[card.id]
    // A card is pending only if it has no answer yet, is still active and its id is in the model's
    // waiting set. While pending, the choice rows and the own-kind actions are turned off.
    val pending = answered == null && card.active && model.waiting.contains(card.id)
    // A recorded answer closes the card even while it is active. A CLOSED state alone closes it
    // only once the card is no longer active, so a card with state CLOSED and active true is still
    // drawn open.
    val closed = answered != null || (card.state == CardState.CLOSED && !card.active)
    // Holds the id of the option sent through the compact quick answers. CompactBody turns its
    // answer buttons off once this is non-null, and every state keyed on card.id starts fresh when
    // the id changes.
    var answering by remember(card.id) { mutableStateOf<String?>(null) }
    // Quick answers go to model.answer, while the full choice rows go through choose and
    // model.choose, so the two paths reach different model calls.
    val answerWith: (CardOption) -> Unit = { option ->
        answering = option.id
        scope.launch { model.answer(card, option) }
    }
    var drafting by remember(card.id) { mutableStateOf(false) }
    var detailOpen by remember(card.id) { mutableStateOf(false) }
    var notUsefulOpen by remember(card.id) { mutableStateOf(false) }
    var authenticationError by remember(card.id) { mutableStateOf<String?>(null) }
    var opening by remember(card.id) { mutableStateOf(false) }
    var openError by remember(card.id) { mutableStateOf<String?>(null) }
    // Holds the model's account generation from the moment the credential screen was launched. The
    // result callback compares it with the current generation, so an answer is not sent if the
    // account changed while the lock screen was up. Unlike the state around it, this one is not
    // keyed on card.id.
    var authenticationAccount by remember { mutableStateOf<Int?>(null) }
    // Stores the id of the option that started the unlock. The callback looks the option up again
    // by this id, instead of keeping a CardOption object from an older composition.
    var authenticatedOption by remember(card.id) { mutableStateOf<String?>(null) }
    val authenticationFailed =
        "The request was not approved. Authentication was cancelled, failed, or the request changed."
    // The answer goes out only if the same account still waits on the same card and option.
    val credential = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val account = authenticationAccount
        // Cleared before any checks, so each launch can be used by exactly one result.
        authenticationAccount = null
        // Looks for a card in the model's current list that equals this card and still reports
        // waiting. If the card was replaced or stopped waiting during the unlock, this is null and
        // the answer is refused.
        val current = model.cards.firstOrNull { it == card && it.waiting }
        if (
            result.resultCode == Activity.RESULT_OK && account != null &&
            account == model.accountGeneration && current != null && model.answered[card.id] == null
        ) {
            // The option must still be on the current card and still need an unlock. If neither is
            // true, nothing is sent and no error is shown either.
            val option = current.options.firstOrNull { it.id == authenticatedOption && current.needsUnlock(it) }
            if (option != null) {
                scope.launch { model.chooseWithCredential(current, option) }
            }
        } else {
            // Reached on cancel or failure of the lock screen, a missing or changed account
            // generation, a card that is gone or no longer waiting, or an answer recorded in the
            // meantime.
            authenticationError = authenticationFailed
        }
    }
    // Owned here and passed to CompactBody, so its toggle also hides the quote and the main
    // ChoiceRow below.
    var compact by remember(card.id) { mutableStateOf(false) }
    val cardShape = RoundedCornerShape(18.dp)
    // Closed cards get a greyed body, made by laying the hairline colour at 32% alpha over the
    // surface. Open cards use the oat colour.
    val bodySurface = if (closed) {
        ChiefTheme.colors.hairline.copy(alpha = 0.32f).compositeOver(ChiefTheme.colors.surface)
    } else {
        ChiefTheme.colors.oat
    }
    // The title strip is tinted with accent at 6% alpha when closed and 10% when open, so an open
    // card's title stands out a little more.
    val titleSurface = if (closed) {
        ChiefTheme.colors.accent.copy(alpha = 0.06f).compositeOver(ChiefTheme.colors.surface)
    } else {
        ChiefTheme.colors.accent.copy(alpha = 0.10f).compositeOver(ChiefTheme.colors.surface)
    }
    val who = agentRegister.label(card)
    val kindLabel = CardKinds.label(card)
    // Closed wins over pending, because closed already covers any card with a recorded answer.
    val stateLabel = if (closed) {
        "Closed"
    } else if (pending) {
        "Pending"
    } else {
        "Open"
    }
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // The agent label is left out when the register returns none for this card.
            if (who != null) {
                Text(
                    text = who,
                    color = ChiefTheme.colors.accent,
                    style = ChiefTheme.type.sectionLabel,
                    maxLines = 1,
                    modifier = Modifier.padding(end = 7.dp, top = 3.dp),
                )
            }
            // The weight lets the card fill the width that is left next to the agent label.
            Column(modifier = Modifier.weight(1f)) {
                if (kindLabel != null) {
                    Text(
                        text = kindLabel,
                        color = ChiefTheme.colors.accent,
                        style = ChiefTheme.type.sectionLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Surface(
                    shape = cardShape,
                    color = bodySurface,
                    border = BorderStroke(1.dp, ChiefTheme.colors.hairline),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Builds one spoken summary for the whole card. For example, kind
                            // "Mail", a recorded answer with outcome "Sent" and title "Lunch" give
                            // "Mail, Closed: Lunch. Sent". With no kind and no answer, an open
                            // card reads "Open: Lunch".
                            contentDescription =
                                "${kindLabel?.let { "$it, " } ?: ""}$stateLabel: ${card.title}${answered?.let { ". ${it.outcome}" } ?: ""}"
                        },
                ) {
                    Column {
                        Row {
                            // The thin accent bar next to the title marks only cards that are not
                            // closed.
                            if (!closed) {
                                Box(
                                    modifier = Modifier
                                        .width(3.dp)
                                        .height(42.dp)
                                        .background(ChiefTheme.colors.accent.copy(alpha = 0.55f)),
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(titleSurface)
                                    .padding(horizontal = 13.dp, vertical = 9.dp),
                            ) {
                                // A spoken card shows what was spoken.
                                if (card.action == CardAction.SPEAK) {
                                    // Falls back to the title when the card carries no utterance.
                                    Text(
                                        card.utterance ?: card.title,
                                        fontFamily = FontFamily.SansSerif,
                                        color = ChiefTheme.colors.ink,
                                        style = ChiefTheme.type.cardTitle,
                                    )
                                } else {
                                    // Other kinds render their title as Markdown instead of plain
                                    // text.
                                    Markdown(card.title)
                                }
                            }
                        }
                        if (!closed) {
                            Column(modifier = Modifier.padding(horizontal = 13.dp)) {
                                // Only kinds that CardKinds reports as owning actions get the
                                // lesson or quieter controls. OwnKindActions checks the same rule
                                // as a precondition.
                                if (CardKinds.owns(card)) {
                                    OwnKindActions(card, model, !pending, Modifier.fillMaxWidth())
                                }
                                // Options that need a device unlock go through the screen lock first.
                                val choose: (CardOption) -> Unit = { option ->
                                    if (!card.needsUnlock(option)) {
                                        // Options without an unlock requirement go straight to
                                        // model.choose, with no local state changed.
                                        scope.launch { model.choose(card, option) }
                                    } else {
                                        // Set before the launch so the result callback can find
                                        // the option again by id. A new attempt also clears any
                                        // earlier error.
                                        authenticatedOption = option.id
                                        authenticationError = null
                                        // If the service is missing or is not a KeyguardManager,
                                        // the safe cast gives null, and the code falls into the
                                        // no-screen-lock message below.
                                        val manager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                                        try {
                                            val intent: Intent? =
                                                if (manager != null && manager.isDeviceSecure) {
                                                    // The option's label is passed as the title of the
                                                    // confirm screen. The platform gives no intent when
                                                    // the device has no secure lock, which is why the
                                                    // secure check comes first.
                                                    manager.createConfirmDeviceCredentialIntent(option.label, null)
                                                } else {
                                                    null
                                                }
                                            if (intent == null) {
                                                authenticationError =
                                                    "Set a device screen lock to confirm ongoing access. Access was not granted."
                                            } else {
                                                // Recorded just before launch, so the generation it
                                                // holds is the one in force when the user was asked.
                                                authenticationAccount = model.accountGeneration
                                                credential.launch(intent)
                                            }
                                        } catch (e: ActivityNotFoundException) {
                                            // The launch failed, so the recorded generation is
                                            // dropped and no later result can be matched to it.
                                            authenticationAccount = null
                                            authenticationError =
                                                "Device authentication is unavailable. Access was not granted."
                                        } catch (e: SecurityException) {
                                            // Treated the same way as a missing activity: no
                                            // access is granted and the same message is shown.
                                            authenticationAccount = null
                                            authenticationError =
                                                "Device authentication is unavailable. Access was not granted."
                                        }
                                    }
                                }
                                // The quick answers send unlock-requiring options through the same
                                // unlock path as the full rows, and send the others through
                                // answerWith.
                                CompactBody(
                                    card,
                                    compact,
                                    answering,
                                    onCompactChange = { compact = it },
                                    onAnswer = { option ->
                                        if (card.needsUnlock(option)) choose(option) else answerWith(option)
                                    },
                                )
                                // In compact mode CompactBody shows its own toggle for the quote,
                                // so the full quote appears here only when the card is not
                                // compact.
                                if (!compact) card.quote?.let {
                                    Text(
                                        it,
                                        color = ChiefTheme.colors.inkMid,
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.padding(top = 7.dp, start = 2.dp),
                                    )
                                }
                                if (card.links.isNotEmpty()) {
                                    // Remembered inside the condition and keyed on card.id, so the
                                    // open or closed state of the list resets for a new card.
                                    var sourcesOpen by remember(card.id) { mutableStateOf(false) }
                                    Text(
                                        "speak the sources · ${card.links.size}",
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.fillMaxWidth().clickable { sourcesOpen = !sourcesOpen }
                                            .padding(top = 6.dp, start = 2.dp),
                                    )
                                    // Each source is shown in monospace and held to exactly two
                                    // lines.
                                    if (sourcesOpen) {
                                        card.links.forEach { link ->
                                            Text(
                                                link.source,
                                                color = ChiefTheme.colors.accent,
                                                fontFamily = FontFamily.Monospace,
                                                minLines = 2,
                                                maxLines = 2,
                                                modifier = Modifier.padding(top = 4.dp, start = 10.dp)
                                                    .clickable {
                                                        // A source link opens only when the model has an
                                                        // API. Its address is built from that API's server
                                                        // origin, so a tap does nothing while there is no
                                                        // API.
                                                        model.api?.let { api ->
                                                            urlHandler.openUri(link.address(api.server.origin))
                                                        }
                                                    },
                                            )
                                        }
                                    }
                                }
                                // The quieter's offer text sits behind a "tape" toggle here.
                                // QuieterActions, when the kind owns its actions, also prints the
                                // offer as it is.
                                card.quieter?.offer?.let { offer ->
                                    var tapeOpen by remember(card.id) { mutableStateOf(false) }
                                    Text(
                                        if (tapeOpen) "hide the tape" else "show the tape",
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.clickable { tapeOpen = !tapeOpen }
                                            .padding(top = 6.dp, start = 2.dp),
                                    )
                                    if (tapeOpen) {
                                        Text(
                                            offer,
                                            fontFamily = FontFamily.Monospace,
                                            style = ChiefTheme.type.bodySmall,
                                            modifier = Modifier.padding(top = 6.dp, start = 2.dp),
                                        )
                                    }
                                }
                                // The rationale is shown only on request, behind a "why" toggle.
                                card.quieter?.rationale?.let { rationale ->
                                    var rationaleOpen by remember(card.id) { mutableStateOf(false) }
                                    Text(
                                        if (rationaleOpen) "hide why" else "why",
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.clickable { rationaleOpen = !rationaleOpen }
                                            .padding(top = 5.dp, start = 2.dp),
                                    )
                                    if (rationaleOpen) {
                                        Text(
                                            rationale,
                                            style = ChiefTheme.type.bodySmall,
                                            modifier = Modifier.padding(top = 5.dp, start = 2.dp),
                                        )
                                    }
                                }
                                card.setup?.let { outcome ->
                                    SetupPresented(outcome) {
                                        // completeSetup runs only after SetupPresented's confirm
                                        // dialog calls back.
                                        scope.launch { completeSetup(model, outcome, urlHandler) }
                                    }
                                }
                                // Each fact line opens its mail when tapped, so facts are shown in
                                // full and not only when there is a tool.
                                CardFactLines(card.facts)
                                if (card.tool != null) {
                                    TextButton(
                                        onClick = {
                                            if (!opening) {
                                                opening = true
                                                openError = null
                                                scope.launch {
                                                    try {
                                                        // openTool returns the error text to show. Each new
                                                        // tap clears the old error first.
                                                        openError = model.openTool(card, urlHandler)
                                                    } finally {
                                                        // Put in finally so the button works again even if
                                                        // openTool throws or the scope is cancelled.
                                                        opening = false
                                                    }
                                                }
                                            }
                                        },
                                    ) { Text("open") }
                                    openError?.let {
                                        Text(it, color = ChiefTheme.colors.blush, style = ChiefTheme.type.bodySmall)
                                    }
                                }
                                // The main options are hidden in compact mode. The secondary moves
                                // below are not affected by compact.
                                if (!compact) ChoiceRow(card.options, answering, enabled = !pending, onChoose = { option -> choose(option) })
                                if (card.moves.isNotEmpty()) {
                                    var movesOpen by remember(card.id) { mutableStateOf(false) }
                                    Text(
                                        if (movesOpen) "fewer choices" else "more choices",
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.clickable { movesOpen = !movesOpen }
                                            .padding(top = 6.dp, start = 2.dp),
                                    )
                                    if (movesOpen) {
                                        // The extra moves use the same choose path as the main
                                        // options, including the screen-lock step for options that
                                        // need an unlock.
                                        ChoiceRow(card.moves, answering, enabled = !pending, onChoose = { option -> choose(option) })
                                    }
                                }
                                // Shows the latest unlock error, which stays until a new unlock
                                // attempt clears it.
                                authenticationError?.let {
                                    Text(
                                        it,
                                        color = ChiefTheme.colors.blush,
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.padding(top = 3.dp, start = 2.dp),
                                    )
                                }
                                card.actionLinks.forEach { link ->
                                    Text(
                                        link.source,
                                        color = ChiefTheme.colors.accent,
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.padding(top = 4.dp, start = 2.dp)
                                            .clickable {
                                                // An action link with id "treat" does not open a
                                                // URL. It calls onTreat with no option instead.
                                                if (link.id == "treat") {
                                                    onTreat(null)
                                                } else {
                                                    model.api?.let { api ->
                                                        urlHandler.openUri(link.address(api.server.origin))
                                                    }
                                                }
                                            },
                                    )
                                }
                                // The detail is rendered as underlined Markdown only while it is
                                // expanded.
                                if (card.detail.isNotEmpty()) {
                                    Text(
                                        if (detailOpen) "collapse detail" else "open detail",
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.fillMaxWidth().clickable { detailOpen = !detailOpen }
                                            .padding(top = 6.dp, start = 2.dp),
                                    )
                                    if (detailOpen) UnderlinedMarkdown(card.detail)
                                }
                                // Every held card gets this note. The undo line below is added
                                // only when a tool is also set.
                                if (card.held) {
                                    Text(
                                        "held for you · sends on your yes",
                                        color = ChiefTheme.colors.accent,
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.padding(top = 3.dp, start = 2.dp),
                                    )
                                }
                                // A card held on a standing allow carries its undo.
                                if (card.held && card.tool != null) {
                                    Text(
                                        "held on your standing allow · undo with one tap",
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.padding(top = 2.dp, start = 2.dp),
                                    )
                                    Text(
                                        "Undo allow",
                                        color = ChiefTheme.colors.accent,
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.padding(top = 2.dp, start = 2.dp)
                                            .clickable { HeldAllows.undo(card.id) },
                                    )
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Capture cards offer save and dismiss. Every other action
                                    // offers later and resolve instead.
                                    if (card.action == CardAction.CAPTURE) {
                                        TextButton(onClick = { scope.launch { model.save(card) } }) { Text("save") }
                                        TextButton(onClick = { scope.launch { model.dismiss(card) } }) { Text("dismiss") }
                                    } else {
                                        TextButton(onClick = { scope.launch { model.later(card) } }) { Text("later") }
                                        TextButton(onClick = { scope.launch { model.resolve(card) } }) { Text("resolve") }
                                    }
                                    // Only opens the dialog. The reason is sent from the chooser
                                    // drawn below the card.
                                    TextButton(onClick = { notUsefulOpen = true }) { Text("not useful") }
                                    TextButton(
                                        onClick = {
                                            model.spaces.choose(null)
                                            openLink(Place.SPACES)
                                        },
                                    ) { Text("spaces") }
                                }
                                // The draft's open state lives in this card's view and is keyed on
                                // card.id, so switching cards closes the draft.
                                DraftMail(card, drafting, onOpenChange = { drafting = it }) { body ->
                                    scope.launch { model.sendDraft(card, body) }
                                }
                            }
                        } else {
                            // The closed line shows the recorded answer's outcome, or the title
                            // when there is none. A restore button appears when the card carries
                            // something it cleared.
                            ClosedLine(card, model, answered?.outcome ?: card.title, card.cleared)
                            // Links on closed cards open through model.openLink, not straight
                            // through the URI handler with the API origin as in the open body.
                            card.links.forEach { link ->
                                Text(
                                    link.source,
                                    color = ChiefTheme.colors.accent,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier.padding(top = 4.dp, start = 10.dp)
                                        .clickable { scope.launch { model.openLink(link, urlHandler) } },
                                )
                            }
                            // Closed cards can still take follow-up questions, which are sent with
                            // model.ask.
                            QuestionRow { question ->
                                scope.launch { model.ask(card, question) }
                            }
                            // Shown only when the recorded answer kept the question it answered,
                            // behind its own toggle.
                            answered?.question?.let { asked ->
                                var askedOpen by remember(card.id) { mutableStateOf(false) }
                                Text(
                                    if (askedOpen) "hide the question" else "the question asked",
                                    style = ChiefTheme.type.bodySmall,
                                    modifier = Modifier.clickable { askedOpen = !askedOpen }
                                        .padding(top = 4.dp, start = 10.dp),
                                )
                                if (askedOpen) {
                                    Text(
                                        asked,
                                        style = ChiefTheme.type.bodySmall,
                                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn outside the card's column, so the dialog does not depend on the card being open or
    // closed.
    if (notUsefulOpen) {
        AlertDialog(
            onDismissRequest = { notUsefulOpen = false },
            text = {
                NotUsefulChooser { reason, note ->
                    notUsefulOpen = false
                    scope.launch { model.notUseful(card, reason, note) }
                }
            },
            confirmButton = {},
        )
    }
}

/** The actions of a kind that brings its own. */
@Composable
fun OwnKindActions(card: Card, model: ChatModel, enabled: Boolean, modifier: Modifier) {
    // The caller must already have checked CardKinds.owns. Breaking this rule fails through pre
    // with the given message.
    pre(CardKinds.owns(card)) { "a kind with actions of its own" }
    val lesson = card.lesson
    val quieter = card.quieter
    // A lesson takes priority over a quieter. If a card has neither, nothing is drawn.
    if (lesson != null) {
        LessonActions(card, lesson, model, enabled, modifier)
    } else if (quieter != null) {
        QuieterActions(card, quieter, model, enabled, modifier)
    }
}

/** Take or refuse a quieter. */
@Composable
fun QuieterActions(card: Card, quieter: CardQuieter, model: ChatModel, enabled: Boolean, modifier: Modifier) {
    // Uses its own scope, so coroutines started here are tied to this composable's lifetime and
    // not to the caller's scope.
    val scope = rememberCoroutineScope()
    Column(modifier = modifier) {
        quieter.offer?.let {
            Text(it, fontFamily = FontFamily.Monospace, style = ChiefTheme.type.bodySmall)
        }
        Row {
            // Both buttons follow the same enabled flag, which the caller sets to false while the
            // card is pending.
            TextButton(enabled = enabled, onClick = { scope.launch { model.applyQuieter(card) } }) { Text("quiet these") }
            TextButton(enabled = enabled, onClick = { scope.launch { model.keepQuieter(card) } }) { Text("keep them") }
        }
    }
}

/** Edit the line a lesson learned and send it back. */
@Composable
fun LessonActions(card: Card, lesson: CardLesson, model: ChatModel, enabled: Boolean, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    var editing by remember(card.id) { mutableStateOf(false) }
    // Both the starting text and every keystroke go through lesson.editable, so the field only
    // ever holds what that function returns.
    var line by remember(card.id) { mutableStateOf(lesson.editable(lesson.line)) }
    if (editing) {
        Column(modifier = modifier) {
            OutlinedTextField(
                value = line,
                onValueChange = { typed -> line = lesson.editable(typed) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                TextButton(
                    enabled = enabled,
                    onClick = {
                        val sent = line.trim()
                        if (sent.isNotEmpty()) {
                            scope.launch { model.teach(card, sent) }
                        }
                    },
                ) { Text("save") }
                TextButton(
                    onClick = {
                        editing = false
                        line = lesson.editable(lesson.line)
                    },
                ) { Text("cancel") }
            }
        }
    } else {
        // Editing can only start while the card is enabled. The cancel button in the editor works
        // at any time.
        TextButton(enabled = enabled, onClick = { editing = true }, modifier = modifier) { Text("edit") }
    }
}

/** An agent setup, applied only after a confirmation. */
@Composable
fun SetupPresented(outcome: AgentSetupOutcome, onApply: () -> Unit) {
    // Keyed on the outcome, so a new setup outcome always starts with its dialog closed.
    var confirming by remember(outcome) { mutableStateOf(false) }
    Column {
        if (confirming) {
            // Both dismissing the dialog and "not now" only close it. onApply runs only from the
            // apply button.
            AlertDialog(
                onDismissRequest = { confirming = false },
                text = { Text("Apply this setup?", style = ChiefTheme.type.bodyMedium) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirming = false
                            onApply()
                        },
                    ) { Text("apply") }
                },
                dismissButton = {
                    TextButton(onClick = { confirming = false }) { Text("not now") }
                },
            )
        }
        TextButton(onClick = { confirming = true }) { Text("set up") }
    }
}

/** The facts a card rests on, each opening its mail. */
@Composable
fun CardFactLines(facts: List<String>) {
    val urlHandler = LocalUriHandler.current
    Column {
        // Each fact is passed to openGmail together with the URI handler, to open the mail it
        // refers to.
        facts.forEach { fact ->
            Text(
                fact,
                style = ChiefTheme.type.bodySmall,
                modifier = Modifier.padding(top = 3.dp, start = 2.dp)
                    .clickable { openGmail(urlHandler, fact) },
            )
        }
    }
}

/** The settled line of a closed card, with its restore when something was cleared. */
@Composable
fun ClosedLine(card: Card, model: ChatModel, line: String, cleared: CardCleared?) {
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, start = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The restore button appears only when the card carries something it cleared, and it hands
        // that value to model.restore.
        if (cleared != null) {
            TextButton(onClick = { scope.launch { model.restore(card, cleared) } }) { Text("restore") }
        }
        // The text is fixed at two lines, so closed cards keep the same height whatever their
        // outcome.
        Text(
            line,
            color = ChiefTheme.colors.inkMid,
            style = ChiefTheme.type.bodySmall.copy(fontFamily = FontFamily.Monospace),
            minLines = 2,
            maxLines = 2,
            modifier = Modifier.weight(1f).semantics { contentDescription = "Closed: $line" },
        )
    }
}

/** Why a card was not useful, with an optional note. */
@Composable
fun NotUsefulChooser(onSend: (NotUsefulReason?, String) -> Unit) {
    // No reason is chosen at first, and send does not require one, so a null reason with an empty
    // note can be sent.
    var reason by remember { mutableStateOf<NotUsefulReason?>(null) }
    var note by remember { mutableStateOf("") }
    Column {
        // One radio row is drawn for each entry of the enum, labelled with its constant name as
        // written.
        NotUsefulReason.entries.forEach { option ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = reason == option, onClick = { reason = option })
                Text(option.name, style = ChiefTheme.type.bodySmall)
            }
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(onClick = { onSend(reason, note) }) { Text("send") }
    }
}

/** The card body in its short form, with quick answers. */
@Composable
fun CompactBody(
    card: Card,
    compact: Boolean,
    chosen: String?,
    onCompactChange: (Boolean) -> Unit,
    onAnswer: (CardOption) -> Unit,
) {
    // Both toggles are keyed on card.id, and they take effect only in compact mode.
    var quoteShown by remember(card.id) { mutableStateOf(false) }
    var answersShown by remember(card.id) { mutableStateOf(false) }
    Column {
        Text(
            if (compact) "show all" else "show less",
            style = ChiefTheme.type.bodySmall,
            modifier = Modifier.clickable { onCompactChange(!compact) }.padding(top = 4.dp, start = 2.dp),
        )
        if (compact) {
            card.quote?.let { quote ->
                Text(
                    if (quoteShown) quote else "quote",
                    style = ChiefTheme.type.bodySmall,
                    modifier = Modifier.clickable { quoteShown = !quoteShown },
                )
            }
            Text(
                "answers",
                style = ChiefTheme.type.bodySmall,
                modifier = Modifier.clickable { answersShown = !answersShown },
            )
            if (answersShown) {
                card.options.forEach { option ->
                    TextButton(enabled = chosen == null, onClick = { onAnswer(option) }) { Text(option.label) }
                }
            }
        }
    }
}

/** A follow-up question on a closed card. */
@Composable
fun QuestionRow(onAsk: (String) -> Unit) {
    // Not keyed on anything, so the input stays open or closed across recompositions for as long
    // as this row stays in the composition.
    var asking by remember { mutableStateOf(false) }
    var question by remember { mutableStateOf("") }
    if (!asking) {
        TextButton(onClick = { asking = true }) { Text("ask") }
        // Returns early so only the ask button is drawn until asking begins.
        return
    }
    OutlinedTextField(
        value = question,
        onValueChange = { question = it },
        label = { Text("ask a follow-up question") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    )
    Row(modifier = Modifier.padding(top = 2.dp)) {
        TextButton(onClick = { asking = false }) { Text("not now") }
        TextButton(
            enabled = question.isNotBlank(),
            onClick = {
                onAsk(question)
                asking = false
                question = ""
            },
        ) { Text("ask") }
    }
}

/** A mail drafted from the card, sent once. */
@Composable
fun DraftMail(card: Card, open: Boolean, onOpenChange: (Boolean) -> Unit, onSend: (String) -> Unit) {
    // Keyed on card.id, so the body and the sent flag belong to one card and reset for another.
    var body by remember(card.id) { mutableStateOf("") }
    var sent by remember(card.id) { mutableStateOf(false) }
    if (!open) {
        TextButton(onClick = { onOpenChange(true) }) { Text("draft a mail") }
        // While closed, only the button that opens the draft is shown. The typed body is kept for
        // when it opens again.
        return
    }
    Column {
        OutlinedTextField(
            value = body,
            onValueChange = { body = it },
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            TextButton(onClick = { onOpenChange(false) }) { Text("close") }
            TextButton(
                enabled = !sent && body.isNotBlank(),
                onClick = {
                    sent = true
                    onSend(body)
                },
            ) { Text("send") }
        }
    }
}
