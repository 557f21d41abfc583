/*
 * Turns a loosely shaped JSON setup description into a WayForm. Absent strings become null, absent
 * lists become empty, and ownApp is true only for a JSON true. Site fields are kept only under
 * short lowercase identifier keys. A redirect URI survives only if KeysApi.isWebPage accepts it.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What a page asks for to be set up: its spoken labels and which of its settings are yours. */
public data class WayForm(
    val redirectUri: String?,
    val scopes: List<String>,
    val ownApp: Boolean,
    val tokenLabel: String?,
    val usernameLabel: String?,
    val help: String?,
    val site: List<SiteField>,
) {
    public companion object {
        /** Parse one site's setup form. Absent fields default. */
        public fun of(element: JsonElement?): WayForm {
            // A missing or non-object "site" becomes an empty map. A key like "api_key" is kept,
            // while "ApiKey" or "1x" fails the pattern and is dropped.
            val site = (element["site"].obj ?: emptyMap())
                .mapNotNull { (key, value) ->
                    if (!key.matches(Regex("^[a-z][a-z0-9_]{0,30}$"))) return@mapNotNull null
                    // When a site field has no usable label, its key stands in as the label.
                    SiteField(key, ChatJson.text(value["label"]) ?: key, value["help"].string)
                }
            val labels = element["labels"]
            return WayForm(
                redirectUri = element["redirectUri"].string?.takeIf { KeysApi.isWebPage(it) },
                scopes = (element["scopes"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                ownApp = element["ownApp"].bool == true,
                tokenLabel = labels["token"].string,
                usernameLabel = labels["username"].string,
                help = labels["help"].string,
                site = site,
            )
        }
    }
}
