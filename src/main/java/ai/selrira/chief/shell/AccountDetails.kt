/*
 * Stacks the account person's name over their email, each clipped to one line, leaving the email
 * out when it is absent.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** A person's name and address, for the account menu's header. */
@Composable
fun AccountDetails(account: ShellAccount, palette: Palette) {
    Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        ChiefText(account.person.name, style = ChiefType.uiStrong, color = palette.text, maxLines = 1)
        // With no email there is no second line, so the column holds only the name.
        account.person.email?.let { ChiefText(it, style = ChiefType.small, color = palette.textMuted, maxLines = 1) }
    }
}
