package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * The content of a sign-in link handed off from the Mac: a sign-in code and the https server it is
 * redeemed at. This shape does not depend on Android, so it lives in the client.
 */
class HandoffLink(val code: String, val server: ChiefServer) {
    /**
     * Every HandoffLink holds a well-formed code and an https server, so anything built from one
     * needs no recheck.
     */
    init {
        pre(isCode(code)) { "a sign-in code is 8 to 512 URL-safe characters" }
        pre(server.isSecure) { "a sign-in code is redeemed only over https" }
    }
    companion object {
        /**
         * Whether [url] is a `chief://auth` sign-in link. Both the scheme and the host decide; the path
         * is not looked at.
         */
        fun isHandoffUrl(url: String): Boolean {
            val u = uriOf(url) ?: return false
            return u.scheme?.lowercase() == "chief" && u.host?.lowercase() == "auth"
        }

        /**
         * Parses a handed-off URL — `chief://auth/handoff?…` or, for scan-from-camera on Android,
         * `https://<host>/phone#…`.
         */
        fun parse(text: String): Parsed {
            // Surrounding whitespace from a paste or scan is dropped first, so the length bound
            // applies to the trimmed text.
            val trimmed = text.trim()
            // A link handed from the clipboard or the camera is bounded before it is parsed, so an
            // oversized blob never reaches the parser.
            if (trimmed.length > 4096) return Parsed.Rejected(Rejection.NotASignInCode)
            val u = uriOf(trimmed) ?: return Parsed.Rejected(Rejection.NotASignInCode)
            // Two forms reach the same handshake: the universal QR (`/phone`) and the `chief://auth`
            // fallback.
            if (u.scheme?.lowercase() == "chief" && u.host?.lowercase() == "auth") {
                // Only the documented path: a `chief://auth/anything` names nothing.
                if ((u.rawPath ?: "").trimEnd('/') != "/handoff") {
                    // It *was* a sign-in link and something is wrong, which is `Incomplete`.
                    return Parsed.Rejected(if (isHandoffUrl(trimmed)) Rejection.Incomplete else Rejection.NotASignInCode)
                }
                // The chief form carries its parameters in the query.
                return make(items(u.rawQuery))
            }
            // The https form the QR encodes is accepted from the camera or a paste too. The code always
            // arrives in the fragment.
            if (u.scheme?.lowercase() == "https" && (u.rawPath ?: "").trimEnd('/') == "/phone") {
                // An https `/phone` link without a fragment carries no code, so it is not a
                // sign-in code rather than an incomplete one.
                val fragment = u.rawFragment ?: return Parsed.Rejected(Rejection.NotASignInCode)
                // The fragment is read with the same item rules as a query.
                return make(items(fragment))
            }
            return Parsed.Rejected(Rejection.NotASignInCode)
        }

        /** 8 to 512 characters, each an ASCII letter or digit or one of `-_.~`. */
        fun isCode(value: String): Boolean =
            value.length in 8..512 && value.all { (it.isLetterOrDigit() && it < '\u0080') || it in "-_.~" }

        fun make(params: List<Pair<String, String?>>): Parsed {
            // Each parameter exactly once: two codes or two servers is not a link anyone meant, so it is
            // no link at all.
            fun only(n: String) = params.filter { it.first == n }.singleOrNull()?.second
            // `only` yields null for a missing name, a repeated name, and a name written without
            // `=`. All of these end as Incomplete.
            val dup = params.count { it.first == "code" } != 1 || params.count { it.first == "server" } != 1
            val code = only("code")
            val origin = only("server")
            if (dup || code == null || !isCode(code) || origin.isNullOrEmpty()) {
                return Parsed.Rejected(Rejection.Incomplete)
            }
            val u = uriOf(origin) ?: return Parsed.Rejected(Rejection.InvalidServer)
            // No empty host, no scheme but https, and nothing hidden in a userinfo, query or fragment.
            val authority = u.host.orEmpty()
            if (authority.isEmpty()) return Parsed.Rejected(Rejection.InvalidServer)
            if (u.scheme?.lowercase() != "https") return Parsed.Rejected(Rejection.InsecureServer(authority))
            if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) {
                return Parsed.Rejected(Rejection.InvalidServer)
            }
            val server = ChiefServer.parse(origin)
            // The backstop behind the https test above: nothing this shape yields is insecure.
            if (server == null || !server.isSecure) return Parsed.Rejected(Rejection.InvalidServer)
            // Construction cannot fail here, because the code passed isCode and the server is
            // secure.
            return Parsed.Link(HandoffLink(code, server))
        }

        /** The non-empty `&`-separated items of [query], in written order, each split at its first `=` and decoded once. */
        fun items(query: String?): List<Pair<String, String?>> =
            (query ?: "").split("&").filter { it.isNotEmpty() }.map {
                val eq = it.indexOf('=')
                // Splitting at the first `=` lets a value hold `=`, so `code=ab=cd` gives ("code",
                // "ab=cd"). A bare `flag` gives ("flag", null).
                if (eq < 0) decode(it) to null else decode(it.substring(0, eq)) to decode(it.substring(eq + 1))
            }

        /**
         * Percent-decodes one parameter, keeping a literal `+` as a plus so a code containing `+`
         * survives whole. On a malformed percent escape the parameter is kept as written.
         */
        fun decode(value: String): String {
            // URLDecoder reads `+` as a space. Escaping it first turns `a+b` into `a+b` rather
            // than `a b`. Decoding happens once, so `%252B` becomes `%2B`.
            val replaced = value.replace("+", "%2B")
            return try {
                URLDecoder.decode(replaced, "UTF-8")
            } catch (failure: IllegalArgumentException) {
                // The text is returned as written, without the `+` escaping.
                value
            }
        }

        /** Parses leniently: null for anything that is not a URI. */
        fun uriOf(text: String): URI? = try {
            URI(text)
        } catch (failure: URISyntaxException) {
            null
        }
    }

    /**
     * Either a built link or the rejection to show, never both.
     */
    sealed class Parsed {
        class Link(val link: HandoffLink) : Parsed()
        class Rejected(val rejection: Rejection) : Parsed()
    }

    /**
     * Why a handed-off sign-in URL did not begin a handshake. Each message is the one the person reads,
     * so each says what is wrong and what to do about it.
     */
    sealed class Rejection(val message: String) {
        /** It reached the app as a sign-in link, but is missing or repeats a code or a server. */
        object Incomplete : Rejection("This sign-in link is incomplete. Show a new code on your Mac.")

        /** The text is not a sign-in link at all. */
        object NotASignInCode : Rejection("This isn't a Chief sign-in code. Use the code Chief shows on your Mac.")

        /** The server named is not one Chief could redeem a code against. */
        object InvalidServer : Rejection("This code doesn't name a server Chief can use. Show a new code on your Mac.")

        /** The code names a server that is not reached over https. */
        class InsecureServer(host: String) :
            Rejection("This code points to $host without a secure connection, so Chief won't use it.")
    }
}
