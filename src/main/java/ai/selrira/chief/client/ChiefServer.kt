package ai.selrira.chief.client

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A validated Chief origin, ready to build absolute request URLs against.
 */
class ChiefServer(
    /** The normalized origin - what the server is stored as. */
    val origin: String,
    /** The parsed origin the builders work from. */
    val url: HttpUrl,
) {
    /** The host, with a non-default port shown. */
    val host: String
        get() = if (url.port != HttpUrl.defaultPort(url.scheme)) "${url.host}:${url.port}" else url.host

    /** Whether the connection is secured. */
    val isSecure: Boolean
        get() = url.scheme == "https"

    /** Whether the host is this device's own machine. */
    val isLoopback: Boolean
        get() = url.host in setOf("localhost", "127.0.0.1", "::1", "[::1]")

    /**
     * The absolute URL for a path on this server.
     *
     * The URL is built from the server's own authority with the path appended as path
     * segments, so a path can never talk its way onto another host. It must start with
     * one slash and carry no query or fragment; the result is checked to stay on this
     * server.
     */
    fun url(path: String, query: List<Pair<String, String?>> = emptyList()): HttpUrl {
        // Only a path is accepted: "/a/b" passes, while "//host/x", "/a?b=1" and "/a#f" fail the
        // precondition.
        pre(path.startsWith("/") && !path.startsWith("//") && !path.contains("?") && !path.contains("#")) {
            "a path on the server starts with one slash and carries no query"
        }
        // Resets the path to the root so the segments added below make up the whole path.
        val builder = url.newBuilder().encodedPath("/")
        // Empty segments are dropped, so "/a//b" becomes "/a/b"; the builder encodes each segment
        // instead of reading it as URL syntax.
        path.trim('/').split('/').filter { it.isNotEmpty() }.forEach { segment ->
            builder.addPathSegment(segment)
        }
        // A path ending in a slash keeps its trailing empty segment. The root stays
        // clean, with no double slash.
        if (path.endsWith("/") && path.length > 1) builder.addPathSegment("")
        // The builder encodes each name and value; a null value adds the name with no "=".
        query.forEach { (name, value) ->
            builder.addQueryParameter(name, value)
        }
        // Scheme, host and port must match the origin's own.
        return builder.build().also { built ->
            post(built.host == url.host && built.scheme == url.scheme && built.port == url.port) {
                "the path stays on this server"
            }
        }
    }

    /**
     * Equality and hash go by the normalized origin alone.
     */
    override fun equals(other: Any?): Boolean = other is ChiefServer && other.origin == origin

    override fun hashCode(): Int = origin.hashCode()

    override fun toString(): String = host

    companion object {
        /** The server the public install talks to. */
        val production: ChiefServer = checkNotNull(parse("https://selrira.ai")) {
            "Chief's own server is an origin"
        }

        /**
         * Parses and normalizes a server origin, or null.
         *
         *  - it is `http` or `https`, and a bare host reads as `https`;
         *  - it has a host, and no userinfo;
         *  - it has no query and no fragment, and its path is empty or `/integrations`;
         *  - the normalized origin - lowercased scheme and host, path dropped,
         *    non-default port kept - is what is returned.
         */
        fun parse(raw: String): ChiefServer? {
            val trimmed = raw.trim()
            // Empty or overlong input is refused before any parsing.
            if (trimmed.isEmpty() || trimmed.length > 2000) return null

            val text = if ("://" in trimmed) trimmed else "https://$trimmed"
            val scheme = text.substringBefore("://").lowercase()
            if (scheme != "https" && scheme != "http") return null

            // A fragment has no place in an origin.
            if ("#" in text) return null
            val parsed = text.toHttpUrlOrNull() ?: return null
            if (parsed.host.isEmpty()) return null
            // Credentials have no place in an origin.
            if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
            // The normalized origin is re-derived from host/port, so a query or
            // fragment would vanish from it - refused.
            if (parsed.encodedQuery != null || parsed.fragment != null) return null
            // The path is empty, or the directory prefix and nothing else.
            val prefix = parsed.encodedPath.trimEnd('/')
            // Matched case-insensitively, so "/Integrations/" passes; the prefix never reaches the
            // origin.
            if (prefix.isNotEmpty() && prefix.lowercase() != "/integrations") return null

            // An IPv6 host keeps its brackets in the normalized origin.
            val host = parsed.host.lowercase()
            val authority = if (parsed.port == HttpUrl.defaultPort(scheme)) {
                "${host.hostText()}"
            } else {
                "${host.hostText()}:${parsed.port}"
            }
            val origin = "$scheme://$authority"

            // The normalized text is parsed again so `url` and `origin` always describe the same
            // origin.
            val url = origin.toHttpUrlOrNull() ?: return null
            val server = ChiefServer(origin, url)
            // No path is appended, so the origin never ends in a slash.
            post(!server.origin.endsWith("/")) { "the server read is an origin" }
            return server
        }

        /** A host as it reads inside an authority: IPv6 in brackets. */
        fun String.hostText(): String =
            if (":" in this && !startsWith("[")) "[$this]" else this
    }
}
