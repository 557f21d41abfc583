/*
 * Turns a chief or chief-debug URL with host settings or account and no path into a link holding
 * an optional section anchor and account id, or into null otherwise; matches then tests that id
 * against the signed-in account.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * A link at Settings: `chief://settings`, optionally `at` one section by its anchor, or
 * `chief://account`. `at` may also ride along as the URI fragment.
 */
class SettingsLink private constructor(val at: String?, private val accountId: String?) {
    fun matches(signedIn: String?): Boolean {
        // A link without user_id fits any account, including when nobody is signed in.
        val needed = accountId ?: return true
        // The comparison ignores case, and a null signedIn never meets a required id.
        return signedIn?.lowercase() == needed.lowercase()
    }

    companion object {
        val ANCHOR = Regex("^[a-z][a-z-]{0,39}$")

        fun parse(url: String): SettingsLink? {
            val uri = try {
                URI(url)
            } catch (e: URISyntaxException) {
                return null
            }
            val chiefSchemes = setOf("chief", "chief-debug")
            val scheme = uri.scheme?.lowercase()
            if (scheme !in chiefSchemes) return null
            val host = uri.host?.lowercase() ?: return null
            if (host != "settings" && host != "account") return null
            if ((uri.rawPath ?: "").trim('/').isNotEmpty()) return null
            val query = PlaceLink.queryItems(uri.rawQuery)
            // The query's at wins over the fragment, and an anchor that fails the pattern is
            // dropped rather than rejecting the link.
            var at = query.firstOrNull { it.first == "at" }?.second ?: uri.rawFragment
            if (at != null && !ANCHOR.matches(at)) at = null
            if (at == null && host == "account") at = "you"
            val accountId = query.firstOrNull { it.first == "user_id" }?.second?.takeIf { it.isNotEmpty() }
            val made = SettingsLink(at, accountId)
            check(ContractKind.POSTCONDITION, made.at == null || ANCHOR.matches(made.at)) { "a section by its anchor, or none" }
            return made
        }
    }
}
