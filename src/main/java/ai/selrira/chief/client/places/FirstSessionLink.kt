package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * A link: [href] to follow, and [app], a `chief://` link. Both are required, and [app] must
 * start with `chief://`.
 */
data class FirstSessionLink(val href: String, val app: String) {
    companion object {
        fun of(element: JsonElement?): FirstSessionLink? {
            val href = element["href"]?.string?.takeIf(String::isNotEmpty) ?: return null
            val app = element["app"]?.string?.takeIf { it.startsWith("chief://") } ?: return null
            return FirstSessionLink(href, app)
        }
    }
}
