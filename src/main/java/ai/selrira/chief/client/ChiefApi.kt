/*
 * Gathers the app's server calls behind one object: it builds three clients once from the server,
 * token provider, HTTP client and org source, then hands them to per-area API objects. Every area
 * property is a getter, so each read constructs a fresh wrapper over the same three shared
 * clients. Only the tool and owner clients receive the org source.
 */
package ai.selrira.chief.client

import ai.selrira.chief.client.places.AccountApi
import ai.selrira.chief.client.places.AgentsApi
import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.CapWriterMemoryApi
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationSync
import ai.selrira.chief.client.places.DirectoryApi
import ai.selrira.chief.client.places.FirstSessionApi
import ai.selrira.chief.client.places.KeysApi
import ai.selrira.chief.client.places.LibraryApi
import ai.selrira.chief.client.places.ManageHomeApi
import ai.selrira.chief.client.places.ManageSetUpApi
import ai.selrira.chief.client.places.NotificationsApi
import ai.selrira.chief.client.places.SameDomainApi
import ai.selrira.chief.client.places.ServicesApi
import ai.selrira.chief.client.places.SpacesApi
import ai.selrira.chief.client.places.SyncApi
import ai.selrira.chief.client.places.WaitingApi

class ChiefApi(
    val server: ChiefServer,
    tokens: AccessTokenProvider,
    http: ChiefHttp,
    // The active org's live read, for scoping.
    org: OrgSource,
) {
    // The request timer of the HTTP client, read for the "still working"
    // heartbeat.
    val progressClock: WorkProgressClock = http.progressClock

    /**
     * These three are built once and shared by every area below. The tool and owner clients take
     * the org source, but the core client does not.
     */
    val tools: ToolClient = ToolClient(server, tokens, http, org)
    val core: CoreClient = CoreClient(server, tokens, http)
    val owner: OwnerClient = OwnerClient(server, tokens, http, org)

    /**
     * Each read constructs another ChatApi. Keep one in a local when several calls need the same
     * instance.
     */
    val chat: ChatApi get() = ChatApi(tools, core, owner)

    /**
     * The sync engine for one account the handset is signed into, built per
     * call.
     */
    fun conversationSync(account: String): ConversationSync = ConversationSync(tools, account)
    val account: AccountApi get() = AccountApi(tools)
    val sameDomain: SameDomainApi get() = SameDomainApi(owner)
    val pictures: PicturesApi get() = PicturesApi(owner)
    val firstSession: FirstSessionApi get() = FirstSessionApi(tools)
    val agents: AgentsApi get() = AgentsApi(tools)

    val spaces: SpacesApi get() = SpacesApi(tools)
    val caps: CapsApi get() = CapsApi(tools)
    val capWriterMemory: CapWriterMemoryApi get() = CapWriterMemoryApi(tools)
    val library: LibraryApi get() = LibraryApi(tools)

    val builder: BuilderApi get() = BuilderApi(tools)

    val keys: KeysApi get() = KeysApi(tools)
    val manageHome: ManageHomeApi get() = ManageHomeApi(tools)
    val manageSetUp: ManageSetUpApi get() = ManageSetUpApi(tools)
    /**
     * Waiting and services take both the owner and tool clients, unlike the areas around them.
     */
    val waiting: WaitingApi get() = WaitingApi(owner, tools)
    val sync: SyncApi get() = SyncApi(owner)

    val services: ServicesApi get() = ServicesApi(tools, owner)
    val notifications: NotificationsApi get() = NotificationsApi(tools)

    val directory: DirectoryApi get() = DirectoryApi(tools)
}
