package ai.selrira.chief.client.places

/** One item named in a log. */
data class LogItem(
    val id: String,
    val number: Long,
    val ref: String,
    val space: String,
    val title: String,
    val personal: Boolean,
)
