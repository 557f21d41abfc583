package ai.selrira.chief.client.places

/**
 * Where a connection stands: its status, the key that was made if any, and a page to go to.
 */
class KeyConnected(
    val status: String,
    val key: Key?,
    private val signInUrl: String?,
    private val finishUrl: String?,
    val message: String?,
    /** The org the connection went to. */
    val org: RowOrg?,
) {
    /** The key a connection was made to. */
    class Key(
        val handle: String,
        val title: String?,
        /** How many tools it has. */
        val tools: Int?,
    )

    /** The page to open — the sign-in one when there is one, else the finish link, if it is a web page. */
    val openUrl: String? get() = (signInUrl ?: finishUrl)?.takeIf { KeysApi.isWebPage(it) }
}
