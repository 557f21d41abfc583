package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.TimeZone
import kotlinx.serialization.json.JsonElement

/**
 * Account-level calls: the orgs you work in, this device's time zone, and
 * handoff codes.
 */
class AccountApi(private val tools: ToolClient) {
    /**
     * The orgs `chief_status` reports; an answer with none reads as
     * unreadable.
     */
    suspend fun orgs(): WorkOrgs {
        val orgs = WorkOrgs.of(tools.call("chief_status"))
        // An empty org list throws as unreadable, so a returned WorkOrgs always holds at least one
        // org.
        if (orgs.orgs.isEmpty()) throw ChiefError.unreadable("chief_status")
        return orgs
    }

    /**
     * Reports this device's time zone to the account.
     */
    suspend fun report(zone: TimeZone): JsonElement {
        pre(zone.id.isNotEmpty()) { "an IANA zone" }
        return tools.call("chief_account_update", ChiefJson.objectOf("timeZone" to zone.id))
    }

    /**
     * Creates a handoff code for [to].
     *
     * [next] is only for a browser, and only a path on the site; the
     * contract refuses anything else before the call is made.
     */
    suspend fun handoff(
        to: HandoffTarget,
        next: String? = null,
    ): HandoffCode {
        // next is refused unless the target is BROWSER and the path starts with "/", so an
        // absolute address fails here before any call.
        pre(next == null || (to == HandoffTarget.BROWSER && next.startsWith("/"))) {
            "a page of the site, for a browser"
        }
        val raw =
            tools.call(
                "chief_handoff_create",
                if (next == null) {
                    // With no next, the key is left out rather than sent as null.
                    ChiefJson.objectOf("to" to to.raw)
                } else {
                    ChiefJson.objectOf("to" to to.raw, "next" to next)
                },
            )
        val url = raw["url"].string?.takeIf(String::isNotEmpty)
        val code = raw["code"].string?.takeIf(String::isNotEmpty)
        // Only url and code are required and must be non-empty; the other fields stay optional.
        if (url == null || code == null) throw ChiefError.unreadable("chief_handoff_create")
        val honest =
            HandoffCode(
                url = url,
                code = code,
                deepLink = raw["deepLink"].string,
                expiresAt = raw["expiresAt"].string,
                qrPngBase64 = raw["qrPngBase64"].string,
            )
        // For targets other than BROWSER, the returned url must contain the code.
        post(honest.url.contains(honest.code) || to == HandoffTarget.BROWSER) { "a device's page carries its code" }
        return honest
    }
}
