/*
 * Runs the phone side of signing a computer in: the user first agrees on a warning page, then the
 * screen asks the account service for a one-time handoff code and offers it as a QR tile, a share
 * sheet and a copyable link. Five remembered states drive it. asked gates the whole flow, attempt
 * is bumped to ask for a fresh code, code and failure hold the outcome, and copied drives a short
 * confirmation on the copy button. The request effect is keyed on attempt and asked, so agreeing
 * or pressing a retry button runs it again. While it runs, code and failure are both null, and
 * that is the state that shows the spinner.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.HandoffCode
import ai.selrira.chief.client.places.HandoffTarget
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.caps.QRTile
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay

internal val computerSignInFileExportButtonLabel: @Composable RowScope.() -> Unit = {
    ChiefIconView(ChiefIcon.SHARE, tint = LocalContentColor.current, size = 18.dp)
    ButtonText("Send to your computer")
}

internal val computerSignInReplacementCodeExpiredAction: @Composable RowScope.() -> Unit = {
    ButtonText("Make a new code")
}

internal val computerSignInTryAgainAction: @Composable RowScope.() -> Unit = {
    ButtonText("Try again")
}

internal val computerSignInFailedReplacementAction: @Composable RowScope.() -> Unit = {
    ButtonText("Make a sign-in code")
}

internal val computerSignInFileExportCancelButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Cancel")
}

@Composable
fun ComputerSignInScreen(
    model: ChiefAppModel,
    computer: String = "computer",
    back: () -> Unit,
) {
    val colors = Chief.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // The issued code. It is null before the first request and while any request is running,
    // because the effect clears it first.
    var code by remember { mutableStateOf<HandoffCode?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Bumped by Get a new code and Try again. As a key of the request effect, each increment runs
    // the request again; for example, going from 0 to 1 issues a second code.
    var attempt by remember { mutableIntStateOf(0) }
    var copied by remember { mutableStateOf(false) }
    // Held with remember, not saved state. It stays false until Make me a sign-in code is pressed,
    // and until then only the warning page is drawn and no request is made.
    var asked by remember { mutableStateOf(false) }

    // A service call is a boundary: a ChiefError becomes words on screen, and
    // a failure the boundary owns shows the general words before it goes on.
    LaunchedEffect(attempt, asked) {
        // The effect also runs on first composition, while asked is still false; this return keeps
        // that run from making a code.
        if (!asked) return@LaunchedEffect
        // A phone that is not signed in gets these words and no service call. The Try again button
        // is hidden in that case too, since a retry would end here again.
        if (model.authState != AuthState.SIGNED_IN) {
            failure = "Sign in on this phone first."
            return@LaunchedEffect
        }
        // Clearing both first puts the screen back on the spinner, so a code that is being
        // replaced is never shown while its successor is made.
        code = null
        failure = null
        try {
            try {
                code = model.session.places.account.handoff(HandoffTarget.DESKTOP)
            } catch (error: Throwable) {
                // For an error that Boundary.fails accepts, the general words are set first. The
                // screen then has words even when the error is not a ChiefError and leaves this
                // effect through the rethrow below.
                if (Boundary.fails(error)) {
                    try {
                        failure = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        // An error raised while building those words is dropped if
                        // Boundary.contains it, so the original error still goes on; any other
                        // error is thrown in its place.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // Every error is rethrown. A ChiefError is caught just below, and its own message
                // replaces the general words; anything else leaves the effect without reaching the
                // check at its end.
                throw error
            }
        } catch (error: ChiefError) {
            failure = error.message
        }
        // At least one of the two is set: a code, or the words for there
        // being none.
        post(code != null || failure != null) {
            "a code, or why there is none"
        }
    }

    // The copied note clears after two seconds.
    LaunchedEffect(copied) {
        // Setting copied to true while it is already true does not restart this effect. The note
        // therefore clears two seconds after the first copy in a run, not after the last.
        if (copied) {
            delay(2000)
            copied = false
        }
    }

    SubPage("Sign in on your computer", back) {
        if (!asked) {
            // Ask first; the code is only made once the user agrees.
            ComputerSignInWidening(
                onStart = { asked = true },
                onBack = back,
            )
            return@SubPage
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                text = "Send this link to your $computer, or open it there. Chief on the " +
                    "$computer asks before it signs in. The code works once, for the next " +
                    "few minutes.",
                style = ChiefType.body,
                color = colors.textSecondary,
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A local copy lets the branches treat the code as non-null, and it keeps each
                // button's lambda on the code that was on screen when the button was drawn.
                val issued = code
                when {
                    issued != null -> {
                        // The QR tile appears only when the service sent image data; the link
                        // buttons below work without it.
                        issued.qrPng?.let {
                            QRTile(it, "A one-time sign-in code for your computer")
                        }
                        ChiefButton(
                            kind = ButtonKind.PRIMARY,
                            fullWidth = true,
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, "Sign in to Chief")
                                    .putExtra(Intent.EXTRA_TEXT, issued.link)
                                try {
                                    // The chooser lists any app that takes plain text. The subject
                                    // and the link travel as the standard share extras.
                                    context.startActivity(
                                        Intent.createChooser(send, "Send to your computer")
                                    )
                                } catch (_: ActivityNotFoundException) {
                                    // No app can take it: the link can still be copied.
                                }
                            },
                        ) { ButtonText("Send to computer") }
                        ChiefButton(
                            kind = ButtonKind.SECONDARY,
                            fullWidth = true,
                            onClick = {
                                clipboard.setText(AnnotatedString(issued.link))
                                copied = true
                            },
                        ) {
                            ChiefIconView(
                                if (copied) ChiefIcon.CHECK else ChiefIcon.COPY,
                                LocalContentColor.current,
                                18.dp,
                            )
                            ButtonText(if (copied) "Copied" else "Copy link")
                        }
                        // The effect clears the shown code as soon as it starts, so the spinner
                        // replaces the code until the new one arrives.
                        ChiefButton({ attempt++ }, ButtonKind.QUIET, true) {
                            ButtonText("Get a new code")
                        }
                    }
                    // Reached only when no code is held, so a code always takes precedence over
                    // leftover failure words.
                    failure != null -> {
                        ChiefText(
                            text = failure ?: "",
                            style = ChiefType.small,
                            color = colors.danger,
                        )
                        // Retry is offered only while signed in; when the failure is the sign-in
                        // words, pressing it would only set them again.
                        if (model.authState == AuthState.SIGNED_IN) {
                            ChiefButton({ attempt++ }, ButtonKind.SECONDARY, true) {
                                ButtonText("Try again")
                            }
                        }
                    }
                    else -> {
                        // The spinner fills a fixed-height box while neither a code nor a failure
                        // is held, which is the state the effect leaves during its request.
                        Box(
                            modifier = Modifier.height(216.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = colors.textMuted,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Asks before a computer is signed in: what it means, then start or go back. */
@Composable
fun ComputerSignInWidening(onStart: () -> Unit, onBack: () -> Unit) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            text = "Sign a computer in to your Chief?",
            style = ChiefType.uiStrong.at(19f),
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.warningSoft, shape)
                .border(1.dp, colors.warning, shape)
                .padding(Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each entry of ComputerSignInWords.LINES becomes one bullet inside the warning-tinted
            // box.
            ComputerSignInWords.LINES.forEach { line ->
                ChiefText(
                    text = "• $line",
                    style = ChiefType.small.at(13.5f),
                    color = colors.text,
                )
            }
        }
        // Only onStart leads to a code: the caller sets asked, and that starts the request effect.
        ChiefButton(kind = ButtonKind.PRIMARY, fullWidth = true, onClick = onStart) {
            ButtonText("Make me a sign-in code")
        }
        ChiefButton(kind = ButtonKind.SECONDARY, fullWidth = true, onClick = onBack) {
            ButtonText("Not yet")
        }
    }
}
