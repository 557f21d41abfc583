package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One service in The Chief's catalog.
 *
 * [held] is a count. [orgWrittenBy] is the attribution line for org connectors, shown as it
 * arrives. [removable] is the server's offer to remove the service.
 *
 * [accounts] holds no blank names and is bounded to 50 when read.
 */
data class CatalogService(
    val id: String,
    val title: String,
    val publisher: String?,
    val category: String?,
    val categoryTitle: String?,
    val summary: String?,
    val popular: Boolean,
    val mark: ServiceMark,
    val ways: List<CatalogWay>,
    val held: Int,
    val accounts: List<String>,
    val orgWrittenBy: String?,
    val removable: Boolean
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a service has an id and a title" }
        pre(held >= 0) { "a count" }
        pre(accounts.none { it.isBlank() }) { "accounts by name" }
    }

    /** Whether this is an org connector, judged by its id. */
    val isOrgConnector: Boolean get() = id.startsWith("org-")

    companion object {
        fun of(value: JsonElement?): CatalogService? {
            // A missing id or title yields no service rather than failing the init checks.
            val id = ChatJson.text(value["id"]) ?: return null
            val title = ChatJson.text(value["title"]) ?: return null
            // Non-text and blank entries are dropped and duplicates removed before the cap. The 50
            // kept are distinct, in first-seen order, and never trip the blank-name check.
            val accounts = (value["accounts"].array?.mapNotNull { ChatJson.text(it) }
                ?: emptyList()).filter { !it.isBlank() }.distinct().take(50)
            // popular and removable are true only when sent as JSON true; absent or other values
            // read as false.
            return CatalogService(
                id = id,
                title = title,
                publisher = value["publisher"].string,
                category = value["category"].string,
                categoryTitle = value["categoryTitle"].string,
                summary = value["summary"].string,
                popular = value["popular"].bool == true,
                mark = ServiceMark.of(value["mark"], title),
                ways = value["ways"].array?.mapNotNull { CatalogWay.of(it) } ?: emptyList(),
                held = ChatJson.count(value["held"]),
                accounts = accounts,
                orgWrittenBy = value["org"]["writtenBy"].string,
                removable = value["removable"].bool == true
            )
        }
    }
}
