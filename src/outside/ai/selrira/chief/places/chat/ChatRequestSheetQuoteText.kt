/*
 * A composable that shows a request quote in body type, using the palette's text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadRequestQuote
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

 private class ChatRequestSheetQuoteText(
    private val request: ThreadRequestQuote,
    private val colors: Palette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The wording comes from ChatRequestWords.quote, so the quote's text is changed there
        // rather than in this class.
        ChiefText(
            ChatRequestWords.quote(request),
            ChiefType.body,
            color = colors.text,
        )
    }
}
