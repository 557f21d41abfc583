/*
 * Wraps ChatSpeakerFace as a no-argument composable, capturing speaker and me at construction.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.FacePerson

import androidx.compose.runtime.Composable

class SpeakerFaceContent(
    private val speaker: ChatSpeaker,
    private val me: FacePerson,
) : @Composable () -> Unit {
    @Composable override fun invoke() = ChatSpeakerFace(speaker, me)
}
