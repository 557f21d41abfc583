/*
 * Preview text, and whether it was cut short.
 */
package ai.selrira.chief.places.chat

data class TextPreview(
    val text: String,
    val truncated: Boolean,
)
