/*
 * Renders a sub-page that walks the user through adding the server's address to Gemini as a custom
 * app, with a button that copies that address. GeminiScreen builds the address from the server
 * through GeminiWords and shows it in a card between numbered Step rows. A local copied flag swaps
 * the button's icon and label, and a LaunchedEffect keyed on that flag clears it again. Step
 * checks through pre that its text is not empty before drawing it.
 */
package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

/**
 * "Use Chief in Gemini": the setup walkthrough for adding Chief to Gemini as a
 * custom app, with the server's address to copy and the notes on what passes
 * through Google and where custom apps are available.
 */
@Composable
fun GeminiScreen(server: ChiefServer, back: () -> Unit) {
    val colors = Chief.colors
    val clipboard = LocalClipboardManager.current
    // Keyed on server, so the address is rebuilt only when a different server is passed. The same
    // value is both shown and copied, so the two cannot differ.
    val address = remember(server) { GeminiWords.address(server) }
    var copied by remember { mutableStateOf(false) }
    // The "Copied" label reverts after two seconds.
    LaunchedEffect(copied) { if (copied) { delay(2000); copied = false } }
    SubPage("Use Chief in Gemini", back) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
            ChiefText(
                "Gemini can use Chief as a connected app. It works as one of your agents, the same as Siri: approvals and answers to your agents come back to you here. What you ask, and what Chief answers, passes through Google's AI, and Google keeps Gemini activity for up to 18 months unless you change it in your Google account.",
                ChiefType.body, colors.textSecondary,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
            ) {
                // Step numbers are written into the strings themselves, so adding or removing a
                // step means renumbering the later ones by hand.
                Step("1. On a computer, open gemini.google.com.")
                Step("2. In Settings, add a custom app with this address:")
                ChiefText(address, ChiefType.mono.at(14f), colors.text)
                // A tap puts the address on the clipboard as plain AnnotatedString text, then sets
                // copied, which switches the icon to CHECK and the label to "Copied".
                ChiefButton(onClick = {
                    clipboard.setText(AnnotatedString(address))
                    copied = true
                }, kind = ButtonKind.SECONDARY, true) {
                    // The tint comes from LocalContentColor, so the icon uses the content color in
                    // effect inside the button, the same as the label text.
                    ChiefIconView(
                        if (copied) ChiefIcon.CHECK else ChiefIcon.COPY,
                        size = 18.dp, tint = LocalContentColor.current,
                    )
                    ButtonText(if (copied) "Copied" else "Copy")
                }
                Step("3. Sign in to Chief and allow Gemini.")
                Step("4. In Gemini on your phone, say “ask Chief …”.")
            }
            ChiefText(
                "Custom apps in Gemini are available in the US to personal Google accounts, 18 and over, in English.",
                ChiefType.small, colors.textMuted,
            )
        }
    }
}

@Composable
fun Step(s: String) {
    // An empty string fails this precondition, and the lambda supplies the message for that
    // failure.
    pre(s.isNotEmpty()) { "a step says something" }
    ChiefText(s, ChiefType.ui, Chief.colors.text)
}
