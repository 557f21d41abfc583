package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Connectors: the place tools live.
 *
 * Listing, showing and removing services go through the tool surface; connecting a service,
 * adding an MCP server and adding a webhook go through the owner-signed surface.
 */
class ServicesApi(
    private val tools: ToolClient,
    private val owner: OwnerClient,
) {

    /** One page of the services an organisation connects: the catalogue and the organisation's own. */
    @Throws(ChiefError::class)
    suspend fun list(search: String? = null, category: String? = null): ServiceCatalog {
        pre(search == null || search.length <= 200) { "a search is at most 200 characters" }
        pre(category == null || category.isNotEmpty() && category.length <= 40) {
            "a category is named by its id"
        }

        // A search of only spaces is sent as no search at all.
        val q = search?.trim()?.ifEmpty { null }
        val params = ChiefJson.objectOf("q" to q, "category" to category)
        val result = tools.call("chief_service_list", params)

        val raw = result.get("services")?.array ?: throw ChiefError.unreadable("chief_service_list")
        // A service is named by its id alone, so a repeated id keeps only its first sighting.
        val seen = HashSet<String>()
        // Entries that do not read are dropped before the id check, so an unreadable entry never
        // claims an id ahead of a readable one.
        val services = raw.mapNotNull(CatalogService::of).filter { seen.add(it.id) }
        val categories = (result.get("categories")?.array ?: emptyList()).mapNotNull(ServiceCategory::of)

        // A missing total falls back to the services kept after the id check: three distinct ids
        // read give a total of 3. A missing assistant flag counts as true.
        val catalog = ServiceCatalog(
            services = services,
            categories = categories,
            total = result.get("total").int ?: services.size,
            assistant = result.get("assistant").bool ?: true,
        )

        // Holds by the filter above; it fails only if that filter is changed.
        post(catalog.services.map { it.id }.toSet().size == catalog.services.size) {
            "each service once, by id"
        }
        return catalog
    }

    /**
     * One service, and the ways it can be connected.
     *
     * The id is checked before the call, so a value that could never be a service id stops here.
     */
    @Throws(ChiefError::class)
    suspend fun show(serviceId: String): ServiceShown {
        pre(isServiceId(serviceId)) { "a service is named by its id, such as github" }

        val params = ChiefJson.objectOf("serviceId" to serviceId)
        val result = tools.call("chief_service_show", params)

        val service = CatalogService.of(result.get("service"))
            ?: throw ChiefError.unreadable("chief_service_show")
        // An answer about a different service counts as unreadable rather than being shown.
        if (service.id != serviceId) throw ChiefError.unreadable("chief_service_show")

        // A service with no way to be connected shows nobody anything.
        val rawWays = result.get("ways")?.array ?: emptyList()
        val ways = rawWays.mapNotNull(ServiceWay::of)
        // When every way fails to read, this fails the same way as when the answer lists none.
        if (ways.isEmpty()) throw ChiefError.unreadable("chief_service_show")

        // A link is only kept when it reads as a web page.
        val openUrl = result.get("service")?.get("openUrl")?.string?.takeIf(KeysApi::isWebPage)

        // Held keys are optional; a missing list reads as none.
        val held = (result.get("held")?.array ?: emptyList()).mapNotNull(HeldServiceKey::of)

        val shown = ServiceShown(service = service, openUrl = openUrl, ways = ways, held = held)

        post(shown.service.id == serviceId && shown.ways.isNotEmpty()) { "the service asked for, with its ways" }
        return shown
    }

    /**
     * Connect a service with what it asked for, by the way picked.
     *
     * The way and the connector's own fields ride together. When the way is a sign-in, the answer
     * carries the page to open instead. When the service needs to know which account, the answer is
     * that question, with nothing connected yet.
     */
    @Throws(ChiefError::class)
    suspend fun connect(
        serviceId: String,
        way: String,
        fields: Map<String, String>,
        org: String?,
    ): ServiceConnected {
        pre(isServiceId(serviceId)) { "a service is named by its id" }
        pre(org == null || OrgIds.valid(org)) { "an org to make it in, by its id" }
        pre(way.isNotEmpty() && way.length <= 300) { "a way is named by its id" }
        // Other keys are refused before anything is sent. An empty map passes.
        pre(fields.keys.all { it in FIELDS || it.startsWith("site_") }) {
            "only the service page's fields"
        }

        // Under the org's own session when there is one.
        val client = if (org != null) owner.inOrg(org) ?: owner else owner

        // No field key can be "way", since FIELDS has none and no key starting "site_" can equal
        // it, so the picked way is never overwritten when the two maps are joined.
        val params = JsonObject(mapOf("way" to JsonPrimitive(way)) + fields.mapValues { JsonPrimitive(it.value) })

        // The id goes straight into the path; the id check allows only lowercase letters, digits,
        // dash and underscore, so it cannot add a slash or a query.
        val answer = client.post("/keys/services/$serviceId", params)

        // Any status other than these three is an error. For a connection, a negative count reads
        // as none and a missing unit as "tool".
        return when (answer.get("status")?.string) {
            // The page to open to sign in.
            "sign_in" -> ServiceConnected.SignIn(
                url = answer.get("url")?.string?.takeIf(KeysApi::isWebPage)
                    ?: throw ChiefError.unreadable("connecting $serviceId"),
            )

            // Asked before anything connected: which account to try the way with.
            "account" -> ServiceConnected.Account(
                path = ChatJson.text(answer.get("path")) ?: throw ChiefError.unreadable("connecting $serviceId"),
            )

            "connected" -> ServiceConnected.Connected(
                keyId = ChatJson.text(answer.get("key")?.get("id"))
                    ?: throw ChiefError.unreadable("connecting $serviceId"),
                handle = ChatJson.text(answer.get("key")?.get("handle"))
                    ?: throw ChiefError.unreadable("connecting $serviceId"),
                account = answer.get("account")?.string,
                count = answer.get("count").int?.let { if (it < 0) null else it },
                unit = answer.get("unit")?.string ?: "tool",
                problem = answer.get("problem")?.string,
            )

            else -> throw ChiefError.unreadable("connecting $serviceId")
        }
    }

    /**
     * Take an organisation's own connector back off, by its title.
     *
     * Only the organisation's own (`org-`) connectors come away here.
     */
    @Throws(ChiefError::class)
    suspend fun remove(serviceId: String): String {
        pre(isServiceId(serviceId) && serviceId.startsWith("org-")) {
            "one of the org's own connectors"
        }

        val params = ChiefJson.objectOf("serviceId" to serviceId)
        val result = tools.call("chief_service_remove", params)

        // A missing or non-boolean removed flag fails just as false does.
        if (result.get("removed").bool != true) throw ChiefError.unreadable("chief_service_remove")

        // Falling back to the id keeps the check below true, since a valid id is never empty.
        val title = ChatJson.text(result.get("title")) ?: serviceId
        check(ContractKind.POSTCONDITION, title.isNotEmpty()) { "its title" }
        return title
    }

    // MCP servers and webhooks are made on the owner-signed surface

    /**
     * Reach any tool server by MCP: an address, what it answers to, and the key it asks with.
     *
     * A server that needs a secret answers with that ask instead of failing.
     */
    @Throws(ChiefError::class)
    suspend fun addServer(add: ServerToAdd): ServerAdded {
        pre(!add.url.isBlank() && add.url.length <= 2000) { "a server's address" }

        val answer = try {
            owner.post("/keys/mcp", add.input())
        } catch (e: ChiefError) {
            // Only a missing secret is answered softly; every other error goes on.
            if (e.reason != "needs_secret") throw e
            // This returns from addServer itself, with no answer to read.
            return ServerAdded.NeedsSecret(e.message)
        }

        // A missing tool count or handle still counts as connected; only the title always has a
        // value.
        return when (answer.get("status")?.string) {
            "sign_in" -> {
                // A sign-in page that does not read as a web page fails the add rather than
                // opening it.
                val u = answer.get("url")?.string?.takeIf { KeysApi.isWebPage(it) }
                    ?: throw ChiefError.unreadable("adding the server")
                ServerAdded.SignIn(u)
            }

            "connected" -> ServerAdded.Connected(
                // The key's own name when the answer has one, else the title given, else the address.
                name = ChatJson.text(answer.get("key")?.get("name")) ?: add.title ?: add.url,
                tools = answer.get("tools").int,
                handle = ChatJson.text(answer.get("key")?.get("handle")),
            )

            else -> throw ChiefError.unreadable("adding the server")
        }
    }

    /**
     * Listen for webhooks: file the address they are sent to, by a name, with notes.
     *
     * Returns the handle of the key made for it.
     */
    @Throws(ChiefError::class)
    suspend fun addWebhook(name: String, url: String, notes: String): String {
        // The checks read the untrimmed text, so a URL with leading spaces fails the https test
        // even though it would be trimmed before sending.
        pre(
            name.isNotBlank() && name.length <= 200
                && url.startsWith("https://") && url.length <= 2100
                && notes.length <= 1000,
        ) { "a name, an https URL and notes the route takes" }

        val params = ChiefJson.objectOf("name" to name.trim(), "url" to url.trim(), "notes" to notes.trim())
        val answer = owner.post("/keys/webhook", params)

        return ChatJson.text(answer.get("key")?.get("handle")) ?: throw ChiefError.unreadable("adding the webhook")
    }

    /**
     * FIELDS lists the keys the connect page accepts besides those starting "site_". A service id
     * such as "github" passes; "a" is too short and "GitHub" has capitals.
     */
    companion object {
        /** The fields a service's connect page takes beyond the way. */
        val FIELDS = setOf("token", "client_id", "client_secret", "username", "password", "try_writes")

        /**
         * A service is named by its id: lowercase letters, digits, dash and underscore, starting
         * with a letter, 2 to 80 characters.
         */
        fun isServiceId(text: String): Boolean = Regex("^[a-z][a-z0-9_-]{1,79}$").matches(text)
    }
}
