package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ShownOriginal
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** Body text of the original record shown in the read-only sheet ([ShownOriginal.text]). */
@Suppress("ktlint:standard:function-naming")
class ChatOriginalSheetPage(
    val page: ShownOriginal,
    val colors: Palette
) {
    @Composable
    operator fun invoke() {
        // Unlike the mono line there is no maxLines, so the full record text can run over many
        // lines.
        ChiefText(page.text, ChiefType.body, colors.text)
    }
}
