/*
 * Lays out a remove dialog's body: the given words, then a switch bound to caps, shown only when
 * capsOf is non-null. The caller owns the caps state and reads the choice from it.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RemoveDialogBody(words: String, colors: Palette, capsOf: String?, caps: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(words, ChiefType.small, colors.textSecondary)
        // A null capsOf hides the switch, but caps keeps whatever value it already held.
        if (capsOf != null) {
            AgentsSwitchRow(
                "End the caps $capsOf made, too. That's permanent: whoever uses them loses them.",
                null,
                caps.value,
                change = { caps.value = it },
            )
        }
    }
}
