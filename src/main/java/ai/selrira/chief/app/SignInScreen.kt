/*
 * Draws the sign-in form and its dialogs. The form itself drives three ways of signing in: mailing
 * a code, entering the code from that mail, and a password. Google sign-in and a handoff link from
 * the Mac are handed to the model. Which way the primary button takes follows from state: the
 * password toggle comes first, then a code mailed to the current address, and otherwise mailing a
 * code. attempt marks the form as working and passes the typed values, together with the state
 * holders themselves, to signInGo, which writes back into them. The rest of the screen derives
 * enabled states and a countdown from those holders and a clock that ticks in state.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.client.MailCode
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.firstsession.openInBrowser
import ai.selrira.chief.session.PhoneSignInActivity
import ai.selrira.chief.session.PhoneSignInSource
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val signInScreenTryAgainButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Try again")
}

private val signInScreenDoneButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Done")
}

/** Sign in to the server: by a mailed code, a password, Google, or a code from the Mac. */
@Composable
fun SignInScreen(model: ChiefAppModel, openGoogle: (String) -> Unit, chooseServer: () -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The address survives recreation; whether a code was mailed to it is judged on its trimmed
    // form.
    var email by rememberSaveable { mutableStateOf("") }
    // The password and the code are kept out of the saved screen state.
    var password by remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // Saved, so the chosen way survives recreation along with the address.
    val usingPasswordState = rememberSaveable { mutableStateOf(false) }
    var usingPassword by usingPasswordState
    // The trimmed address the last code was mailed to. The code way is offered only while the
    // field still holds that address.
    val codeMailedToState = rememberSaveable { mutableStateOf<String?>(null) }
    var codeMailedTo by codeMailedToState
    // Epoch milliseconds before which no further code may be sent to the mailed address; 0 when
    // there is no such wait.
    val resendAtState = rememberSaveable { mutableStateOf(0L) }
    var resendAt by resendAtState
    // Epoch milliseconds of a wait that applies whatever the address is, unlike resendAt.
    val limitedUntilState = rememberSaveable { mutableStateOf(0L) }
    var limitedUntil by limitedUntilState
    // A clock kept in state and advanced by the ticking effect, so the countdown text recomposes
    // every second.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The way being attempted, or null when idle. signInGo receives this holder, so it writes the
    // value rather than this screen.
    val workingState = remember { mutableStateOf<Way?>(null) }
    var working by workingState
    var showPaste by remember { mutableStateOf(false) }
    var scanProblem by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Checked once per context.
    val scannerAvailable = remember(context) { CodeScanner.available(context) }
    val passwordFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }

    // What this form may attempt, derived in one place.
    val redeeming = model.phoneSignIn is PhoneSignInActivity.Redeeming
    // A snapshot for this composition; the functions below read the same state when they are
    // called.
    val busy = working != null || redeeming || model.googlePending
    val trimmedEmail = email.trim()
    // Requires the exact trimmed address the code went to, so changing the address to another one
    // returns the form to mailing a code.
    val codeMailed = !usingPassword && codeMailedTo != null && codeMailedTo == trimmedEmail

    // These are functions rather than the values above, so callbacks evaluate the state at the
    // moment they run.
    fun busyNow() = working != null || model.phoneSignIn is PhoneSignInActivity.Redeeming || model.googlePending

    fun mailedNow() = !usingPassword && codeMailedTo != null && codeMailedTo == email.trim()

    // The latest wait still running, or 0 when none is.
    fun resendUntil() = listOf(limitedUntil, if (mailedNow()) resendAt else 0L).filter { it > now }.maxOrNull() ?: 0L

    // For MAIL_CODE: with now at 10,000 and resendAt at 40,000 for the mailed address, resendUntil
    // gives 40,000, so this stays false until the clock passes that value. limitedUntil blocks
    // every address in the same way.
    fun canDo(way: Way) = !busyNow() && when (way) {
        Way.MAIL_CODE -> MailCode.addressable(email) && resendUntil() == 0L
        // The code must reduce to a canonical form in MailCode, and the address must still be the
        // one the code was mailed to.
        Way.CODE -> mailedNow() && MailCode.canonical(code) != null
        // A password needs only both fields to be non-empty; the address is not checked any
        // further here.
        Way.PASSWORD -> email.trim().isNotEmpty() && password.isNotEmpty()
    }

    fun attempt(way: Way) {
        // working is set before the coroutine starts, so a second tap or key press in the same
        // frame is refused here.
        if (working != null || !canDo(way)) return
        working = way
        // The values are copied now, so edits made during the attempt do not change what is sent.
        val typed = email
        val address = typed.trim()
        val typedCode = code
        val typedPassword = password
        // The mailed code's waits, the fallback to a password and the working mark are all
        // settled there, on failure and on cancellation too.
        scope.launch {
            signInGo(
                way, model, address, typedCode, address, typedPassword,
                codeMailedToState, codeState, resendAtState, limitedUntilState, usingPasswordState, workingState,
            )
        }
    }

    // Ticks the clock once a second while a wait is running.
    LaunchedEffect(resendAt, limitedUntil) {
        // Runs at least once to refresh now, then ticks until both waits have passed. A new wait
        // restarts it through its keys.
        while (true) {
            now = System.currentTimeMillis()
            if (maxOf(resendAt, limitedUntil) <= now) break
            delay(1000)
        }
    }
    // Focus follows what the person did: on to the code once the mail is on its way, and on to the
    // password when they chose to type one instead.
    LaunchedEffect(codeMailed) { if (codeMailed) codeFocus.requestFocus() }
    LaunchedEffect(usingPassword) { if (usingPassword) passwordFocus.requestFocus() }

    Box(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding().imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = Tokens.Space.s5, vertical = Tokens.Space.s8),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s7),
            ) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3), horizontalAlignment = Alignment.CenterHorizontally) {
                    HaloMark(56.dp)
                    ChiefText("Welcome back", ChiefType.title, colors.text, Modifier.semantics { heading() }, textAlign = TextAlign.Center)
                    ChiefText("Sign in to ${model.server.host}", ChiefType.small, colors.textMuted, textAlign = TextAlign.Center)
                }

                // Password takes precedence over a mailed code, which takes precedence over
                // mailing one; the primary button's action and label follow this choice.
                val way = when {
                    usingPassword -> Way.PASSWORD
                    codeMailed -> Way.CODE
                    else -> Way.MAIL_CODE
                }

                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
                    Labelled("Email") {
                        // The keyboard action is Send only while mailing a code is the way.
                        // Otherwise it is Next, which moves focus to the password or code field.
                        ChiefField(
                            email, { email = it }, placeholder = "",
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Email,
                                imeAction = if (!usingPassword && !codeMailed) ImeAction.Send else ImeAction.Next,
                            ),
                            keyboardActions = KeyboardActions(
                                onNext = { if (usingPassword) passwordFocus.requestFocus() else codeFocus.requestFocus() },
                                onSend = { attempt(Way.MAIL_CODE) },
                            ),
                            singleLine = true, style = ChiefType.body,
                        )
                    }
                    if (usingPassword) {
                        Labelled("Password") {
                            ChiefField(
                                password, { password = it }, placeholder = "", secret = true,
                                modifier = Modifier.fillMaxWidth().focusRequester(passwordFocus),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                                keyboardActions = KeyboardActions(onGo = { attempt(Way.PASSWORD) }),
                                singleLine = true, style = ChiefType.body,
                            )
                        }
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                                .clickable(role = Role.Button) {
                                    // Opens the server's /forgot page in the browser; nothing in
                                    // this form changes.
                                    openInBrowser(context, model.server.url("/forgot").toString())
                                },
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            ChiefText("Forgot your password?", ChiefType.small, colors.accentText)
                        }
                    } else if (codeMailed) {
                        ChiefText(
                            "A mail is on its way to $trimmedEmail, unless it has had as many as it may for now. " +
                                "Type the code it carries here: it works only in this app.",
                            ChiefType.small, colors.textSecondary,
                        )
                        Labelled("Code from the mail") {
                            // Input is cut to 40 characters; whether it is a usable code is left
                            // to MailCode.canonical.
                            ChiefField(
                                code, { code = it.take(40) }, placeholder = "7K2Q-9XPT",
                                modifier = Modifier.fillMaxWidth().focusRequester(codeFocus),
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.Characters,
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Ascii,
                                    imeAction = ImeAction.Go,
                                ),
                                keyboardActions = KeyboardActions(onGo = { attempt(Way.CODE) }),
                                singleLine = true, style = ChiefType.body,
                            )
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                    // Disabled whenever canDo refuses the current way; the spinner shows only
                    // while that same way is working.
                    ChiefButton(
                        { attempt(way) }, kind = ButtonKind.PRIMARY, fullWidth = true,
                        enabled = canDo(way),
                    ) {
                        if (working == way) {
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = androidx.compose.material3.LocalContentColor.current,
                            )
                        }
                        ButtonText(if (way == Way.MAIL_CODE) "Email me a code" else "Sign in")
                    }

                    // Count-down until another code may be sent.
                    if (codeMailed) {
                        // Rounds the remaining milliseconds up to whole seconds. For example,
                        // 61,500 ms left gives (61,500 + 999) / 1000 = 62 and the text 1:02; with
                        // no wait the difference is negative and clamps to 0.
                        val wait = ((resendUntil() - now + 999) / 1000).coerceAtLeast(0)
                        // The line becomes tappable only when another code may be sent.
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                                .clickable(enabled = canDo(Way.MAIL_CODE), role = Role.Button) { attempt(Way.MAIL_CODE) },
                            contentAlignment = Alignment.Center,
                        ) {
                            ChiefText(
                                if (wait > 0) "Send another code in ${wait / 60}:${(wait % 60).toString().padStart(2, '0')}"
                                else "Send another code",
                                ChiefType.small,
                                if (wait > 0) colors.textMuted else colors.accentText,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    // beginGoogle may return null, in which case nothing is opened; otherwise its
                    // string goes to openGoogle.
                    ChiefButton(
                        { model.beginGoogle()?.let { openGoogle(it) } },
                        kind = ButtonKind.SECONDARY, fullWidth = true, enabled = !busy,
                    ) {
                        if (model.googlePending) {
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = androidx.compose.material3.LocalContentColor.current,
                            )
                        }
                        ButtonText("Continue with Google")
                    }
                    if (model.googlePending) {
                        // While the browser step is pending, tapping this line calls
                        // googleAbandoned.
                        Box(
                            Modifier.fillMaxWidth().clickable(role = Role.Button) { model.googleAbandoned() },
                            contentAlignment = Alignment.Center,
                        ) {
                            ChiefText(
                                "Finishing in your browser… Tap to cancel.",
                                ChiefType.small, colors.textSecondary,
                            )
                        }
                    }
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                            .clickable(enabled = !busy, role = Role.Button) {
                                // Switching the way also clears the model's sign-in error, so
                                // words left by one way do not stay under the other.
                                usingPassword = !usingPassword; model.signInError = null
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefText(
                            if (usingPassword) "Email me a code instead" else "Use an existing password",
                            ChiefType.small, colors.accentText, textAlign = TextAlign.Center,
                        )
                    }

                    Row(Modifier.padding(vertical = Tokens.Space.s1), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                        Box(Modifier.weight(1f).height(Tokens.Border.hairline).background(colors.line))
                        Eyebrow("or")
                        Box(Modifier.weight(1f).height(Tokens.Border.hairline).background(colors.line))
                    }

                    // Sign in with a code from the Mac: scan it where a scanner is available, otherwise
                    // paste the link under it.
                    if (scannerAvailable) {
                        // Each new scan clears the previous scan problem first.
                        ChiefButton({
                            scanProblem = null
                            // A read that parses as a handoff link goes to the model marked as
                            // coming from the scanner. A rejected parse is reported to the model,
                            // a failed scan is shown here, and a cancelled scan changes nothing.
                            CodeScanner.scan(context) { result ->
                                when (result) {
                                    is ScanResult.Read -> when (val parsed = HandoffLink.parse(result.text)) {
                                        is HandoffLink.Parsed.Link -> model.receivePhoneHandoff(parsed.link, PhoneSignInSource.SCANNER)
                                        is HandoffLink.Parsed.Rejected -> model.rejectPhoneSignIn(parsed.rejection)
                                    }
                                    is ScanResult.Failed -> scanProblem = result.message
                                    ScanResult.Cancelled -> Unit
                                }
                            }
                        }, kind = ButtonKind.QUIET, fullWidth = true, enabled = !busy) {
                            ChiefIconView(ChiefIcon.QR, androidx.compose.material3.LocalContentColor.current, 18.dp)
                            // The label changes while the model is redeeming a handoff, whichever
                            // way the link arrived.
                            ButtonText(
                                if (redeeming) "Signing in with your Mac's code…"
                                else "Scan the code on your Mac",
                            )
                        }
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                                .clickable(enabled = !busy, role = Role.Button) { showPaste = true },
                            contentAlignment = Alignment.Center,
                        ) {
                            ChiefText(
                                "Or paste the link under the code",
                                ChiefType.small, colors.accentText, textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        ChiefButton({ showPaste = true }, kind = ButtonKind.QUIET, fullWidth = true, enabled = !busy) {
                            ChiefIconView(ChiefIcon.QR, androidx.compose.material3.LocalContentColor.current, 18.dp)
                            ButtonText(
                                if (redeeming) "Signing in with your Mac's code…"
                                else "Sign in with a code from your Mac",
                            )
                        }
                        ChiefText(
                            "Or point this phone's camera at the code your Mac shows, and open the link it finds.",
                            ChiefType.small, colors.textSecondary, Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                        )
                    }

                    // Up to three notes can show at once: the scan problem, the model's sign-in
                    // error and a failed phone sign-in.
                    scanProblem?.let { SignInNote(it) }
                    model.signInError?.let { SignInNote(it) }

                    (model.phoneSignIn as? PhoneSignInActivity.Failed)?.let { failed ->
                        SignInNote(failed.failure.message)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Try again appears only when the failure carries a retry; Dismiss is
                            // always offered.
                            failed.retry?.let { retry ->
                                ChiefButton({ model.retryPhoneSignIn(retry) }, ButtonKind.SECONDARY, true) {
                                    ButtonText("Try again")
                                }
                            }
                            ChiefButton({ model.dismissPhoneSignInFailure() }, ButtonKind.QUIET, true) {
                                ButtonText("Dismiss")
                            }
                        }
                    }
                }

                // The whole line is one tap target that calls chooseServer; only the styling
                // splits it in two.
                Box(
                    Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button, onClick = chooseServer),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(colors.textMuted)) { append("Another server? ") }
                            withStyle(SpanStyle(colors.accentText)) { append("Choose it") }
                        },
                        style = ChiefType.small.text,
                    )
                }
            }
        }
    }

    // The paste dialog sits outside the scrolling column and is drawn over it while showPaste is
    // true.
    if (showPaste) {
        PasteCodeDialog(model) { showPaste = false }
    }
}

/** A label above a field. */
@Composable
private fun Labelled(text: String, content: @Composable () -> Unit) {
    pre(text.isNotEmpty()) { "an input has a label" }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(text, ChiefType.uiStrong.at(14f), Chief.colors.text)
        content()
    }
}

/** The mark and a line of what is happening, over the background, in place of a blank screen. */
@Composable
fun LaunchScreen(title: String, detail: String) {
    pre(title.isNotEmpty() && detail.isNotEmpty()) { "the launch says what it is doing" }
    val colors = Chief.colors
    Column(
        Modifier.fillMaxSize().background(colors.bg),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HaloMark(56.dp)
        ChiefText(title, ChiefType.heading, colors.text)
        ChiefText(detail, ChiefType.small, colors.textSecondary)
        CircularProgressIndicator(
            Modifier.padding(top = Tokens.Space.s2).size(24.dp),
            strokeWidth = 2.dp,
            color = colors.textMuted,
        )
    }
}

@Composable
fun SignInNote(message: String) {
    pre(message.isNotEmpty()) { "a failure says what happened" }
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth()
            .background(colors.dangerSoft, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        ChiefIconView(ChiefIcon.ALERT, colors.danger, 18.dp)
        ChiefText(message, ChiefType.small, colors.text, Modifier.weight(1f))
    }
}

@Composable
private fun PasteCodeDialog(model: ChiefAppModel, onDismiss: () -> Unit) {
    val colors = Chief.colors
    // The text and the problem live only as long as the dialog does, so reopening it starts empty.
    var text by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                when (val parsed = HandoffLink.parse(text)) {
                    is HandoffLink.Parsed.Link -> {
                        // The dialog closes before the link is handed to the model. A rejected
                        // link keeps the dialog open, with the reason under the field.
                        onDismiss()
                        model.receivePhoneHandoff(parsed.link)
                    }
                    is HandoffLink.Parsed.Rejected -> problem = parsed.rejection.message
                }
            }, enabled = text.isNotBlank()) { Text("Continue", color = colors.accentText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = colors.textSecondary) } },
        title = { ChiefText("Sign in with a code from your Mac", ChiefType.subheading, colors.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                ChiefText(
                    "On your Mac, choose Sign in a phone. Copy the link under the code and paste it here.",
                    ChiefType.small, colors.textSecondary,
                )
                // Editing the text clears the last problem.
                ChiefField(
                    text, { text = it; problem = null }, "chief://auth/handoff?code=…",
                    Modifier.fillMaxWidth(), false,
                )
                problem?.let { ChiefText(it, ChiefType.small, colors.danger) }
            }
        },
        containerColor = colors.surface,
    )
}

/** Asks whether to allow a pending phone sign-in. */
@Composable
fun PhoneSignInQuestion(model: ChiefAppModel) {
    val colors = Chief.colors
    // Draws nothing while no request is pending.
    val request = model.phoneSignInRequest ?: return
    // A tap outside and Cancel both answer false, so only the confirm button allows the sign-in.
    AlertDialog(
        onDismissRequest = { model.answerPhoneSignIn(request, false) },
        confirmButton = { TextButton(onClick = { model.answerPhoneSignIn(request, true) }) { Text(request.confirmLabel, color = colors.accentText) } },
        dismissButton = { TextButton(onClick = { model.answerPhoneSignIn(request, false) }) { Text("Cancel", color = colors.textSecondary) } },
        title = { ChiefText(request.title, ChiefType.subheading, colors.text) },
        text = { ChiefText(request.message, ChiefType.small, colors.text) },
        containerColor = colors.surface,
    )
}
