/*
 * Builds the account screen's data section from AccountModel state: the export button starts
 * exportAllData on a coroutine scope, the download button passes the export's URL to the platform
 * URI handler, and VerifyRows supplies the verification rows. The button's enabled state, the link
 * and the expiry caption are re-derived from the model on each recomposition.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * The "Your data" section: an export row, the download link and expiry of the
 * current export, and the verification rows.
 */
@Composable
fun DataSection(model: AccountModel, modifier: Modifier = Modifier) {
    val colors = Chief.colors
    // Scope for the export click, so exportAllData runs as a coroutine rather than inside the
    // click callback.
    val scope = rememberCoroutineScope()
    // Read here because composition locals can only be read in composable code; the click lambda
    // below captures it.
    val uriHandler = LocalUriHandler.current
    Section("Your data", modifier) {
        AreaNotice(model, AccountArea.DATA)

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // Weight 1f gives the text column all leftover width, which keeps the button at its
            // own size at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText("Export everything", type = ChiefType.ui.at(14.5f), color = colors.text)
                Caption("Memory, conversations, caps and connections, never the secrets in them")
            }
            // Remembered on scope and model, so the same lambda is reused until either changes;
            // the button is disabled while model.acting is true.
            ChiefButton(
                remember(scope, model) { { scope.launch { exportAllData(model) } } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.acting,
            ) {
                ChiefText("Export", type = ChiefType.ui.at(14.5f), color = colors.text)
            }
        }

        // Once an export exists, its download link and expiry show below the row.
        model.export?.let { export ->
            val uri = uriHandler
            // Only web links are opened.
            if (export.downloadUrl.startsWith("https://") || export.downloadUrl.startsWith("http://")) {
                // A URL with any other scheme gets no button, but the expiry caption below still
                // shows.
                ChiefButton(
                    remember(uri, export) { { uri.openUri(export.downloadUrl) } },
                    ButtonKind.QUIET,
                    true,
                ) {
                    ChiefText("Download export", type = ChiefType.ui.at(14.5f), color = Chief.colors.text)
                }
            }
            // With a null expiresAt, no caption is shown.
            export.expiresAt?.let { expires ->
                Caption("The link works until ${ChatTimes.friendly(expires)}.")
            }
        }

        // Hairline divider above the verification rows.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = Tokens.Space.s1)
                .height(Tokens.Border.hairline)
                .background(colors.line),
        )
        // Placed after the divider, so the verification rows always come last, whether or not an
        // export exists.
        VerifyRows(model)
    }
}

/** The Export button's work: the model does the whole export. */
private suspend fun exportAllData(model: AccountModel) = model.exportAll()
