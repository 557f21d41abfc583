/*
 * Builds a person's entry as a column: the name, marked " · Selected" when the composer's mentions
 * contain this participant's choice, then an optional handle line and an optional guest note.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

class MentionParticipantContent(
	private val threadComposer: ChatThread.Composer,
	private val participant: ChatParticipant,
	private val colors: Palette,
	private val isGuest: (String) -> Boolean,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			val chosen = ChatPeopleWords.choice(participant) in threadComposer.mentions
			ChiefText(
				if (chosen) "${participant.name} · Selected" else participant.name,
				ChiefType.ui,
				color = colors.text,
			)
			// No handle row appears when the handle is null.
			participant.handle?.let {
				ChiefText(it, ChiefType.small, color = colors.textSecondary)
			}
			// The guest check is keyed by userId, and a guest gets a note that the shown name is
			// not verified.
			if (isGuest(participant.userId)) {
				ChiefText("Guest · name not verified", ChiefType.small, color = colors.textSecondary)
			}
		}
	}
}
