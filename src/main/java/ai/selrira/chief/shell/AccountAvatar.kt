/*
 * Draws the signed-in person as a 36 dp avatar marked as you, passing their email along.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.PersonAvatar

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun AccountAvatar(account: ShellAccount) {
    PersonAvatar(account.person.name, account.person.picture, isYou = true, address = account.person.email, size = 36.dp)
}
