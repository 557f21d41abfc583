package ai.selrira.chief.session

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.contract.post

/**
 * Everything a sign-in needs. The redemption reaches whichever server issued the code,
 * not the one that was open.
 *
 * [replacesSession] is whether this phone arrives signed in: redeeming signs that
 * account out here, and the confirmation has to say so.
 */
class PhoneSignInRequest(
    val link: HandoffLink,
    val currentServer: ChiefServer,
    val replacesSession: Boolean,
    val source: PhoneSignInSource,
) {
    /** The code names the request. */
    val id: String get() = link.code

    /** Whether the code is for a server other than the one this phone uses. */
    val switchesServer: Boolean
        get() = link.server != currentServer

    /** The server this redemption reaches. */
    val newHost: String get() = link.server.host

    /** The host this phone uses now. */
    val currentHost: String get() = currentServer.host

    /** Whether the request needs the owner's decision before redemption. */
    val needsConfirmation: Boolean
        get() = source == PhoneSignInSource.LINK || switchesServer || replacesSession

    /** The decision this request asks, phrased for the confirm step. */
    val title: String get() = when {
        // A link always asks the link question first, even when it also switches server or
        // replaces a sign-in. The message still adds those points.
        source == PhoneSignInSource.LINK -> "Sign in with a code from your Mac?"
        switchesServer && replacesSession -> "Switch server and sign in?"
        switchesServer -> "Sign in to another Chief server?"
        replacesSession -> "Replace this phone's sign-in?"
        else -> "Sign in?"
    }

    /**
     * What changes and what it costs, naming both hosts.
     */
    val message: String get() = buildList {
        // Each condition of needsConfirmation adds one paragraph. With a link, a server switch and
        // a replaced sign-in, there are three paragraphs, separated by blank lines.
        if (source == PhoneSignInSource.LINK) {
            add(
                "This signs this phone in to Chief on $newHost, as whoever made the code." +
                    " Only continue if you just showed this code on your own Mac.",
            )
        }
        // The link paragraph already names the new host, so a link only adds the current one.
        if (switchesServer) {
            add(
                if (source == PhoneSignInSource.LINK) {
                    "This phone uses $currentHost now."
                } else {
                    "This code is for $newHost. This phone uses $currentHost. Only continue if you trust $newHost."
                },
            )
        }
        if (replacesSession) {
            add("This phone is already signed in to Chief. Continuing signs that account out here.")
        }
        // When no confirmation is needed, the message is the empty string.
        post(isNotEmpty() || !needsConfirmation) { "a question that is asked says why" }
    }.joinToString("\n\n")

    /** The button that proceeds, named for what it actually does. */
    val confirmLabel: String
        get() = if (switchesServer) "Switch to $newHost" else "Sign in"
}
