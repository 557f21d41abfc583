package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateQuestion
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// A fork's button shows the tap's label as is.

@Composable
internal fun RowScope.TapButtonText(tap: TemplateQuestion.Tap) {
    // The RowScope receiver means this is only callable inside Row content.
    ButtonText(tap.label)
}
