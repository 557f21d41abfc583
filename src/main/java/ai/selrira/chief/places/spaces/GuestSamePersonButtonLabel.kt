/*
 * Shows a same-person answer's label as ButtonText; as a RowScope extension, it can only be called
 * within a row's content.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.GuestSamePerson
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.guestSamePersonButtonLabel(answer: GuestSamePerson.Answer) {
    ButtonText(answer.label)
}
