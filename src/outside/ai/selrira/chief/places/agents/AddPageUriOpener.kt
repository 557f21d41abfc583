package ai.selrira.chief.places.agents

/** Opens a link through the page's URI handler. */
class AddPageUriOpener(
    private val handler: androidx.compose.ui.platform.UriHandler,
) : (String) -> Unit {
    /**
     * The link goes to the handler unchanged; nothing is checked here.
     */
    override fun invoke(url: String) = handler.openUri(url)
}
