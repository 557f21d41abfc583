package ai.selrira.chief.places.chat

/**
 * One structural Markdown block. Text inside a block is inline Markdown. A bullet carries its
 * item number ("1.", "2.") when it sits in an ordered list, its bullet otherwise.
 */
internal sealed class MarkdownBlock {
    data class Paragraph(val text: String) : MarkdownBlock()
    data class Heading(val level: Int, val text: String) : MarkdownBlock()
    data class Quote(val text: String) : MarkdownBlock()
    /**
     * marker is the item number such as "2." inside an ordered list, the bullet otherwise; depth
     * counts nesting.
     */
    data class Bullet(val marker: String, val text: String, val depth: Int) : MarkdownBlock()

    /** Kept as written. */
    data class Code(val text: String) : MarkdownBlock()

    /** Header plus body rows. */
    data class Table(val rows: List<List<String>>) : MarkdownBlock()
}
