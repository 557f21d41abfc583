package ai.selrira.chief.client.places

import java.net.URI
import java.net.URISyntaxException

/** A link, if it is an http(s) web link with a host; otherwise null. */
object MemoryLinks {
    fun web(link: String?): String? {
        // Links over 4000 characters are rejected before parsing.
        if (link == null || link.length > 4000) return null
        val components = try {
            URI(link)
        } catch (e: URISyntaxException) {
            return null
        }
        val scheme = components.scheme?.lowercase()
        if (scheme !in setOf("http", "https")) return null
        val host = components.host
        // Relative and opaque URIs have no host. An accepted link is returned exactly as given,
        // not normalized.
        if (host.isNullOrEmpty()) return null
        return link
    }
}
