package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.shell.LocalOpenAgentReview
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOpenProjects
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch


// One card in the chat stream: a head row, the body, and the actions that fit the card's kind.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatCardView(
    card: Card,
    chat: ChatModel,
    me: FacePerson,
    details: (@Composable () -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val cr = Chief.colors
    val scope = chat.scope
    val openPlace = LocalOpenPlace.current
    val openAccess = LocalOpenAccess.current
    val openProjects = LocalOpenProjects.current
    val openAgentReview = LocalOpenAgentReview.current
    val uriHandler = LocalUriHandler.current
    val isChief = card.source == "chief"
    val answered = chat.answered[card.id]
    val processing = card.id in chat.answering
    val heldOutcome = HeldAllows.entry(card.id)
    // This reruns whenever the held draft changes. A null held draft does nothing.
    LaunchedEffect(card.id, card.heldDraft) {
        card.heldDraft?.let { chat.showHeldDraft(card, it) }
    }
    val waitingConsent = card.providerConsent && card.needsDecision && card.waiting
    // Once an answer is recorded the card no longer asks for attention, even if the server still
    // marks it needsYou.
    val needsYou = (card.needsYou || waitingConsent) && answered == null
    val draft = chat.drafts[card.id]
    // A stored choice whose option is no longer on the card resolves to null, so no "Chosen" note
    // is shown for it.
    val picked = chat.linkChoices[card.id]?.let { id ->
        card.options.firstOrNull { it.id == id }
    }
    val ownsAction = CardKinds.owns(card)
    // Only plain question cards answered through "chief_card_answer" with at least one option get
    // in-row replies. Any special kind, draft or kind owned by CardKinds rules them out.
    val inRowReplies = !card.needsYou && !card.proposal && !card.agentNeeds && !card.appsOffer &&
        card.draftId == null && card.answerTool == "chief_card_answer" &&
        card.options.isNotEmpty() && !ownsAction
    // A Chief card is never closed. Other cards close once they stop waiting and have no recorded
    // answer.
    val closed = !card.waiting && !isChief && answered == null
    // Plain means none of the special kinds apply. Together with inRowReplies it decides the
    // compact layout.
    val plain = !inRowReplies && !ownsAction && !isChief && !card.needsYou &&
        !waitingConsent && !card.proposal && !card.agentNeeds && !card.appsOffer &&
        card.draftId == null && card.recovery == null && !card.providerConsent &&
        card.setupOutcome == null && card.setupReviewPage == null
    // A compact card has a tighter head, no divider and a collapsible body.
    val compact = inRowReplies || plain
    // Non-question cards get no replies, which turns number keys off for them.
    val replies = if (inRowReplies) CardAnswers.authored(card) else emptyList()

    // This resets when the card changes or the stored link choice changes. answerWith sets it
    // before the answer finishes, so the row shows the choice right away.
    var pickedId by remember(card.id, picked?.id) { mutableStateOf(picked?.id) }
    val answerWith: (CardOption) -> Unit = { option ->
        pickedId = option.id
        scope.launch { chat.answer(card, option) }
    }
    // While true, number keys are ignored so typed digits stay in the reply.
    var typing by remember(card.id) { mutableStateOf(false) }
    var compactOpen by remember(card.id) { mutableStateOf(false) }
    var notUsefulOpen by remember(card.id) { mutableStateOf(false) }
    // The not-useful menu is offered only on feedback rows that have no feedback yet, accept "not
    // useful", and are still open and unanswered.
    val showFeedbackMenu = card.feedbackRow && card.feedback == null && card.takesNotUseful &&
        answered == null && !closed
    // Chief cards and cards that need you get no overflow menu.
    val menuItems = if (!isChief && !card.needsYou) {
        val menu = CardMenu.inRow(card, inRowReplies, plain)
        CardMenu.entries(card, menu, showFeedbackMenu,
            card.waiting && answered == null && !closed, inRowReplies)
    } else emptyList()
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    val context = LocalContext.current
    var launchError by remember(card.id) { mutableStateOf<String?>(null) }
    // Busy state and error reset when the consent path changes, so a new consent flow starts
    // clean.
    var consentBusy by remember(card.id, card.calendarConsentPath) { mutableStateOf(false) }
    var consentError by remember(card.id, card.calendarConsentPath) { mutableStateOf<String?>(null) }
    var capReviewOpen by remember(card.id) { mutableStateOf(false) }
    var pendingOption by remember(card.id) { mutableStateOf<CardOption?>(null) }
    // Nothing here ever reassigns this, so it stays "standing" and every grant and finish on this
    // card uses that mode.
    val grantMode by remember(card.id) { mutableStateOf("standing") }
    // A grant that needs a system screen finishes here once that screen returns.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The option is read and cleared before finishing, so a second result with no pending
        // option does nothing and a grant is never finished twice.
        val option = pendingOption
        pendingOption = null
        if (option != null) scope.launch {
            launchError = chat.finishAccess(card, option, grantMode)
        }
    }
    // "Needs you" outranks every other label. For example, a proposal that needs you reads "Needs
    // you", not "Proposal".
    val label = if (card.recovery in listOf("resume_agent", "review_access", "reconnect_account") ||
        card.lesson != null || card.needsYou || card.agentNeeds || waitingConsent) {
        "Needs you"
    } else when {
        card.proposal -> "Proposal"
        card.draftId != null -> "Draft"
        inRowReplies -> "Question"
        card.kind == "held_wake" -> "Held, budget used"
        else -> "For you"
    }
    val who = when {
        card.recovery != null -> "Chief"
        isChief -> "Chief access"
        card.kind == "approval" && card.options.none { it.gives } -> card.from ?: "your agent"
        else -> when (card.kind) {
            "approval" -> card.from ?: "your agent's cap request"
            "turn" -> card.from ?: "more turns"
            "use" -> card.from ?: "a use of your cap"
            else -> card.from ?: "Chief"
        }
    }
    var editing by remember(card.id) { mutableStateOf(false) }
    // This is keyed on the card only, so draft is read as it was at first composition. The draft
    // loads only for draft cards with nothing cached.
    LaunchedEffect(card.id) {
        if (card.draftId != null && draft == null) chat.loadDraft(card)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cr.surface, shape)
            .border(Tokens.Border.hairline, if (needsYou) cr.accentLine else cr.line, shape)
            .semantics {
                contentDescription = buildString {
                    append("$label · $who. ${card.title}")
                    answered?.let { append(". ${it.outcome}") }
                }
            }
            // Number keys answer a question card with its authored replies.
            .onKeyEvent { event ->
                val option = CardKeys.number(event)?.let { replies.getOrNull(it.toInt() - 1) }
                // Number keys are ignored while a reply is being typed, once the card is answered
                // or closed, and while an answer is in flight.
                if (option != null && !typing && answered == null && !closed && !processing) {
                    answerWith(option)
                    true
                } else false
            },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (needsYou) cr.accentSoft else Color.Transparent)
                .padding(
                    start = Tokens.Space.s4,
                    top = if (compact) 6.dp else Tokens.Space.s2,
                    end = if (menuItems.isEmpty()) Tokens.Space.s4 else 2.dp,
                    bottom = if (compact) 0.dp else Tokens.Space.s2,
                )
                .heightIn(min = CARD_HEAD),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cap icon marks cards waiting on you. Non-draft cards with a sender get the agent
            // icon, and all others get the halo.
            if (card.needsYou || waitingConsent) {
                Box(
                    Modifier
                        .size(CARD_FACE)
                        .background(cr.surface, RoundedCornerShape(6.dp))
                        .border(Tokens.Border.hairline, cr.accentLine, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefIconView(ChiefIcon.CAP, cr.accentText, 14.dp)
                }
            } else if (card.draftId == null && card.from != null) {
                ChatAvatars(me, AgentMark.Icon(ChiefIcon.AGENT), CARD_FACE, cr.surface)
            } else {
                ChatAvatars(me, AgentMark.Halo, CARD_FACE, cr.surface)
            }
            ChiefText("$label · $who", ChiefType.label,
                if (needsYou) cr.accentText else cr.textMuted,
                Modifier.weight(1f), maxLines = 1)
            // An unanswered draft shows its saved state in place of the time.
            if (card.draftId != null && answered == null) {
                StatePill("Saved · not sent", PillTone.PLAIN)
            } else card.at?.let { at ->
                ChiefText(ChatTimes.clock(at), ChiefType.mono.at(12f), cr.textMuted, maxLines = 1)
            }
            if (menuItems.isNotEmpty()) {
                CardMenuButton(card, chat, menuItems, processing, { notUsefulOpen = true })
            }
        }
        if (!compact) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.hairline)
                    .background(if (needsYou) cr.accentLine else cr.line)
            )
        }

        if (compact) {
            CompactBody(card, compactOpen, { compactOpen = !compactOpen }) {
                if (picked != null && answered == null && !closed) {
                    ChatNote("Chosen: “${picked.label}”. Confirm it below.", NoteTone.INFO)
                }
                if (closed) ClosedLine(card, chat)
                chat.cardResults[card.id]?.let { ChatNote(it, NoteTone.INFO) }
                chat.cardNotes[card.id]?.let { ChatNote(it, NoteTone.BAD) }
            }
        } else Column(
            Modifier.fillMaxWidth().padding(
                start = Tokens.Space.s4,
                top = Tokens.Space.s4,
                end = Tokens.Space.s4,
                bottom = Tokens.Space.s5,
            ),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            ChiefText(card.title, ChiefType.heading.at(19f), cr.text)
            if (ownsAction) OwnKindBody(card)
            else CardFactLines(card)
            // Only the first matching body is drawn, so a draft hides gaps, presented items and
            // the card body.
            if (!ownsAction && card.draftId != null) {
                DraftMail(card, chat, editing, { editing = it })
            } else if (!ownsAction && card.agentNeeds && card.gaps.isNotEmpty()) {
                NeedsGaps(card)
            } else if (card.presented.isNotEmpty()) {
                SetupPresented(card)
            } else if (card.providerConsent && !card.waiting) {
                ChiefText(
                    if (card.state == "answered") "Access verified." else
                        "This request was closed.",
                    ChiefType.body, cr.text,
                )
            } else if ((isChief || card.providerConsent || card.kind == "approval" ||
                    card.setupReviewPage != null) && card.body != null) {
                for (paragraph in card.paragraphs) {
                    // The paragraph that equals the setup review address is skipped. That page is
                    // reached through the "Review setup" button instead.
                    if (paragraph != card.setupReviewPage) ChiefText(paragraph, ChiefType.body, cr.text)
                }
            } else if (!ownsAction && card.body != null) {
                Row(Modifier.height(IntrinsicSize.Min)) {
                    Box(Modifier.width(2.dp).fillMaxHeight().background(cr.lineStrong))
                    ChiefText(card.body, ChiefType.quote, cr.textSecondary,
                        Modifier.padding(start = Tokens.Space.s3))
                }
            }

            // The full cap review text shows only on approval cards, after "What exactly it does"
            // is toggled open.
            if (card.kind == "approval" && capReviewOpen) {
                ChiefText(card.capRequestReview
                    ?: "Complete details are unavailable. Refresh this card or update Chief to review this request.",
                    ChiefType.small, cr.textSecondary)
                card.links.firstOrNull { it.id == "details" }?.let { link ->
                    ChiefButton({
                        // The address is resolved against the connected server's origin. Without
                        // an api the button does nothing.
                        chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                    }, ButtonKind.QUIET) {
                        ButtonText(link.label)
                    }
                }
            }
            if (isChief) {
                if (card.waiting && card.offeredOptions.any { it.id == "once" }) {
                    ChiefText("Your Chief goes on with the request by itself once you allow it.",
                        ChiefType.small, cr.textSecondary)
                }
                for (rule in card.authorizationScope?.rules.orEmpty()) {
                    // Each rule starts collapsed again whenever the authorization review changes.
                    var expanded by remember(card.id, rule.id, card.authorizationReview) {
                        mutableStateOf(false)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                        ChiefButton({ expanded = !expanded }, ButtonKind.QUIET, true) {
                            ButtonText(listOfNotNull(rule.displayName, rule.accountId).joinToString(" · ") +
                                if (expanded) " · Hide details" else " · Review details")
                        }
                        if (expanded) ChiefText(rule.reviewText, ChiefType.small, cr.textSecondary)
                    }
                }
                card.authorizationScope?.let { toolScope ->
                    var expanded by remember(card.id, card.authorizationReview) { mutableStateOf(false) }
                    ChiefButton({ expanded = !expanded }, ButtonKind.QUIET, true) {
                        ButtonText("Review permission")
                    }
                    if (expanded) ChiefText(toolScope.reviewText, ChiefType.small, cr.textSecondary)
                }
                // This warning covers the same condition that disables the giving buttons below.
                if (card.waiting && !card.authorizationReviewSupported && card.options.any { it.gives }) {
                    ChatNote("Update Chief to review the complete permission before approving. You can still deny this request.",
                        NoteTone.WARN)
                }
            }

            if (card.appsOffer) {
                ChiefText(
                    (card.machine?.let { "ChatGPT is open on $it. " } ?: "") +
                        "You can change this any time in Settings.",
                    ChiefType.small, cr.textSecondary,
                )
            }

            if (picked != null && answered == null && !closed) {
                ChatNote("Chosen: “${picked.label}”. Confirm it below.", NoteTone.INFO)
            }
            if (closed) ClosedLine(card, chat)
            if (card.recovery != null && card.recoveryDetails.isNotEmpty()) {
                var detailsOpen by remember(card.id) { mutableStateOf(false) }
                ChiefButton({ detailsOpen = !detailsOpen }, ButtonKind.QUIET, true) {
                    ButtonText("Details")
                }
                if (detailsOpen) {
                    for (line in card.recoveryDetails) ChiefText(line, ChiefType.small, cr.textSecondary)
                }
            }
            chat.cardResults[card.id]?.let { ChatNote(it, NoteTone.INFO) }
            chat.cardNotes[card.id]?.let { ChatNote(it, NoteTone.BAD) }
            launchError?.let { ChatNote(it, NoteTone.BAD) }
            consentError?.let { ChatNote(it, NoteTone.BAD) }
        }

        // Compact cards keep a small top gap above their actions; full cards pad only the sides
        // and bottom.
        val actionModifier = if (compact) {
            Modifier.fillMaxWidth().padding(start = Tokens.Space.s4, top = Tokens.Space.s1, end = Tokens.Space.s4)
        } else {
            Modifier.fillMaxWidth().padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s4)
        }
        val setup = card.setupOutcome
        // Only the first matching branch renders, so the order decides which actions a card gets.
        // A setup outcome or a recorded answer hides every other action.
        if (setup != null) {
            Column(actionModifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                StatePill(if (setup.failed) "Setup failed" else "Setup complete",
                    if (setup.failed) PillTone.PLAIN else PillTone.OK)
                ChiefText(setup.message, ChiefType.body, cr.text)
                ChiefButton({ scope.launch { chat.followSetup(setup, uriHandler) } }, ButtonKind.SECONDARY) {
                    ButtonText(setup.label)
                }
            }
        } else if (answered != null) {
            FlowRow(
                actionModifier,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.Center,
            ) {
                StatePill(answered.outcome, if (answered.allowed) PillTone.OK else PillTone.PLAIN)
                // The revoke hint appears only when something was actually given and allowed.
                if (card.needsYou && answered.allowed && card.options.any { it.gives }) {
                    ChiefText(
                        if (isChief) "Revoke it any time from Access." else "Revoke it any time from Caps.",
                        ChiefType.small, cr.textSecondary,
                        Modifier.align(Alignment.CenterVertically),
                    )
                }
            }
        } else if (closed) {
            // A closed card offers no actions.
        } else if (card.recovery != null) {
            Row(actionModifier) {
                // An unknown recovery action leaves an empty row.
                when (val action = card.recovery) {
                    "check_again", "resume_agent" -> {
                        ChiefButton({ scope.launch { chat.recover(card, action) } },
                            ButtonKind.PRIMARY, enabled = !processing) {
                            ButtonText(if (action == "check_again") "Check again" else "Unpause")
                        }
                    }
                    "reconnect_account", "review_access" -> {
                        // The link must share the recovery action's id. With no such link, no
                        // button appears.
                        card.links.firstOrNull { it.id == action }?.let { link ->
                            ChiefButton({
                                scope.launch {
                                    chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                                }
                            }, ButtonKind.PRIMARY) {
                                ButtonText(link.label)
                            }
                        }
                    }
                    else -> {}
                }
            }
        } else if (card.providerConsent) {
            // Without a consent path a provider-consent card offers no action.
            if (card.calendarConsentPath != null) {
                Row(actionModifier) {
                    ChiefButton({
                        // Busy is set before launching, which blocks double taps until
                        // startConsent returns. Its result replaces consentError.
                        consentBusy = true
                        consentError = null
                        scope.launch {
                            consentError = chat.startConsent(card, uriHandler)
                            consentBusy = false
                        }
                    }, ButtonKind.PRIMARY, enabled = !processing && !consentBusy) {
                        val path = card.calendarConsentPath
                        // The label is chosen from the path prefix first, then from the card
                        // title.
                        ButtonText(
                            if (path != null && path.startsWith("/connections/github/access/")) "Connect GitHub"
                            else if (card.title == "Read calendar events") "Allow Calendar read access"
                            else "Enable Calendar access"
                        )
                    }
                }
            }
        } else if (ownsAction) {
            OwnKindActions(card, chat, processing, actionModifier)
        } else if (card.agentNeeds) {
            Row(actionModifier, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                if (card.offers("resolved")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.RESOLVED) } },
                        ButtonKind.SECONDARY, enabled = !processing) {
                        ButtonText("Resolved")
                    }
                }
                if (card.offers("dismiss")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.DISMISS) } },
                        ButtonKind.QUIET, enabled = !processing) {
                        ButtonText("Dismiss")
                    }
                }
            }
        } else if (card.appsOffer) {
            Row(actionModifier, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                if (card.offers("turn_on")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.TURN_ON) } },
                        ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText("Turn on")
                    }
                }
                if (card.offers("not_now")) {
                    ChiefButton({ scope.launch { chat.act(card, CardAction.NOT_NOW) } },
                        ButtonKind.QUIET, enabled = !processing) {
                        ButtonText("Not now")
                    }
                }
            }
        } else if (card.needsYou && isChief && !card.waiting) {
            FlowRow(actionModifier) {
                // "withdrawn" is shown as "Closed". Other states get a capital first letter using
                // Locale.ROOT, so the text does not depend on the device locale. For example,
                // "expired" becomes "Expired".
                val state = if (card.state == "withdrawn") "Closed"
                else card.state.replaceFirstChar { it.uppercase(Locale.ROOT) }
                StatePill(state, PillTone.PLAIN)
            }
        } else if (heldOutcome != null &&
            (card.needsYou || card.draftId != null || card.companyInboxReview)) {
            // Plain need-you cards read "Allowed", while drafts and inbox reviews use the held
            // outcome's own words.
            AllowedLine(
                heldOutcome.effectiveAtMs,
                { HeldAllows.undo(card.id) },
                actionModifier,
                if (card.draftId == null && !card.companyInboxReview) "Allowed" else heldOutcome.words,
                if (card.draftId == null && !card.companyInboxReview) 8 else 10,
            )
        } else if (card.needsYou && isChief) {
            Column(actionModifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                var moreOpen by remember(card.id) { mutableStateOf(false) }
                val chooseAccess: (CardOption) -> Unit = { option ->
                    launchError = null
                    scope.launch {
                        // A non-null intent means the grant needs a system screen; the option is
                        // parked in pendingOption before launching so the result callback can
                        // finish it. With no intent nothing more happens here.
                        val intent = chat.grantAccess(card, option, grantMode, context)
                        if (intent != null) {
                            pendingOption = option
                            launcher.launch(intent)
                        }
                    }
                }
                val offered = card.offeredOptions
                // The first giving option is the main button. "prepare" is always drawn as a quiet
                // link-style button.
                val primary = offered.firstOrNull { it.gives }
                for (option in offered) {
                    if (option.id == "prepare") {
                        ChiefButton({ chooseAccess(option) }, ButtonKind.QUIET, true, enabled = !processing) {
                            ButtonText(option.label)
                        }
                    } else {
                        ChiefButton(
                            { chooseAccess(option) },
                            if (option == primary) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            fullWidth = true,
                            enabled = !processing && (!option.gives || card.authorizationReviewSupported),
                        ) {
                            ButtonText(option.label)
                        }
                    }
                }
                val more = card.moreOptions
                if (more.isNotEmpty()) {
                    ChiefButton({ moreOpen = !moreOpen }, ButtonKind.QUIET, true) {
                        ButtonText("More options")
                    }
                    if (moreOpen) {
                        for (option in more) {
                            ChiefButton(
                                { chooseAccess(option) },
                                ButtonKind.SECONDARY,
                                fullWidth = true,
                                enabled = !processing && (!option.gives || card.authorizationReviewSupported),
                            ) {
                                ButtonText(option.label)
                            }
                        }
                    }
                }
                for (link in card.links) {
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) {
                                // The "access" link opens Access inside the app. Other links open
                                // against the connected server and do nothing while there is no
                                // api.
                                if (link.id == "access") openAccess(null)
                                else chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText(link.label, ChiefType.small, cr.accentText)
                    }
                }
                // With no links, Manage Access is still offered.
                if (card.links.isEmpty()) {
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) { openAccess(null) },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText("Manage Access", ChiefType.small, cr.accentText)
                    }
                }
            }
        } else if (card.needsYou) {
            FlowRow(
                actionModifier,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // Review pages open only when they live on the connected server.
                val projectPage = card.projectReviewPage?.takeIf { page ->
                    val origin = chat.api?.server?.origin
                    origin != null && page.startsWith("$origin/")
                }
                if (projectPage != null) {
                    ChiefButton({ uriHandler.openUri(projectPage) }, ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText("Review project")
                    }
                }
                card.links.firstOrNull { it.id == "connect" }?.let { link ->
                    ChiefButton({
                        chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                    }, ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText(link.label)
                    }
                }
                val gives = card.options.filter { it.gives }
                // With several giving options the first is the main one. With one, that one is
                // main. With none, no giving button is shown.
                if (gives.size > 1) {
                    gives.forEachIndexed { index, option ->
                        ChiefButton({ scope.launch { chat.answer(card, option) } },
                            if (index == 0) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            enabled = !processing) {
                            ButtonText(option.label)
                        }
                    }
                } else {
                    gives.firstOrNull()?.let { option ->
                        ChiefButton({ scope.launch { chat.answer(card, option) } },
                            ButtonKind.PRIMARY, enabled = !processing) {
                            ButtonText(option.label)
                        }
                    }
                }
                if (card.writerKind == "cap_draft") {
                    card.links.firstOrNull { it.id == "test" }?.let { link ->
                        ChiefButton({
                            chat.api?.let { api -> uriHandler.openUri(link.address(api.server.origin)) }
                        }, ButtonKind.SECONDARY, enabled = !processing) {
                            ButtonText(link.label)
                        }
                    }
                }
                val setupPage = card.setupReviewPage?.takeIf { page ->
                    val origin = chat.api?.server?.origin
                    origin != null && page.startsWith("$origin/")
                }
                if (setupPage != null) {
                    // Only the last path segment is handed on. For example, ".../setup/abc" opens
                    // the review for "abc". This is the main button only when the card has no
                    // giving option.
                    ChiefButton({ openAgentReview(setupPage.substringAfterLast('/')) },
                        if (gives.isEmpty()) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                        enabled = !processing) {
                        ButtonText("Review setup")
                    }
                }
                // Only the first refusing option gets a button.
                card.options.firstOrNull { it.refuses }?.let { option ->
                    ChiefButton({ scope.launch { chat.answer(card, option) } },
                        ButtonKind.SECONDARY, enabled = !processing) {
                        ButtonText(option.label)
                    }
                }
                for (option in card.options.filter { !it.gives && !it.refuses }) {
                    ChiefButton({ scope.launch { chat.answer(card, option) } },
                        ButtonKind.SECONDARY, enabled = !processing) {
                        ButtonText(option.label)
                    }
                }
                // The "What exactly it does" link is left out when a review page already covers
                // it, and for sign_in and secret writers. On approval cards it toggles the inline
                // review; on other cards it opens Activity.
                if (card.setupReviewPage == null && card.projectReviewPage == null &&
                    card.writerKind != "sign_in" && card.writerKind != "secret") {
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) {
                                if (card.kind == "approval") capReviewOpen = !capReviewOpen
                                else openPlace(Place.ACTIVITY)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText(
                            if (card.kind == "approval" && capReviewOpen) "Hide what it does"
                            else "What exactly it does",
                            ChiefType.small, cr.textSecondary,
                        )
                    }
                }
            }
        } else if (card.draftId != null) {
            FlowRow(actionModifier, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Send appears only once a loaded draft has a version. Discard is offered even
                // before the draft has loaded.
                if (draft?.version != null) {
                    ChiefButton({ scope.launch { chat.sendDraft(card, draft) } },
                        ButtonKind.PRIMARY, enabled = !processing) {
                        ButtonText("Send")
                    }
                }
                ChiefButton({ editing = true }, ButtonKind.SECONDARY, enabled = !processing) {
                    ButtonText("Edit")
                }
                ChiefButton({ scope.launch { chat.discardDraft(card, draft) } },
                    ButtonKind.QUIET, enabled = !processing) {
                    ButtonText("Discard")
                }
                draft?.gmailLink?.let { link ->
                    Box(
                        Modifier
                            .heightIn(min = Tokens.Size.target)
                            .clickable(role = Role.Button) { uriHandler.openUri(link) },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText("Open in Gmail", ChiefType.small, cr.textSecondary)
                    }
                }
            }
        } else if (card.proposal) {
            Row(actionModifier) {
                ChiefButton({ openPlace(Place.ACTIVITY) }, ButtonKind.SECONDARY) {
                    ButtonText("Open")
                }
            }
        } else if (inRowReplies) {
            QuestionRow(
                card, chat, replies.map { it.label },
                replies.firstOrNull { it.id == pickedId }?.let { "Chosen: ${it.label}" } ?: "",
                processing,
                { label -> replies.firstOrNull { it.label == label }?.let(answerWith) },
                { typing = it.isFocused },
                actionModifier,
            )
        } else {
            ItemRow(card, chat, processing, onDismiss, actionModifier)
        }

        // The chooser also checks showFeedbackMenu, so it disappears once the card is answered,
        // closed or given feedback.
        if (notUsefulOpen && showFeedbackMenu) {
            NotUsefulChooser(card, chat, processing,
                Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
                { notUsefulOpen = false })
        }
        if (details != null) {
            var detailsOpen by remember(card.id) { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            ) {
                ChiefButton({ detailsOpen = !detailsOpen }, ButtonKind.QUIET, true) {
                    ButtonText("Details")
                }
                if (detailsOpen) details()
            }
        }
        // Compact cards get no separate dismiss row; ItemRow receives onDismiss instead.
        if (!compact && onDismiss != null) {
            Row(Modifier.fillMaxWidth().padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s2)) {
                ChiefButton(onDismiss, ButtonKind.QUIET, true, enabled = !processing) {
                    ButtonText("Dismiss")
                }
            }
        }
        // Feedback words show only on cards that carry a feedback row.
        card.feedback?.takeIf { card.feedbackRow }?.let { feedback ->
            ChiefText(feedback.words, ChiefType.small, cr.textMuted,
                Modifier.padding(
                    start = Tokens.Space.s4,
                    top = Tokens.Space.s1,
                    end = Tokens.Space.s4,
                    bottom = Tokens.Space.s2,
                ))
        }
        // Compact cards have no bottom body padding, so this gap closes the card.
        if (compact) Spacer(Modifier.height(6.dp))
    }
}
