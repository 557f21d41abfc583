package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CatalogService
import ai.selrira.chief.client.places.ServiceCatalog
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** The keys catalog: the whole list for the library, and a live result
 *  set for search. The two never fight over one variable.
 *
 *  The catalog is fetched in full and grouped locally, so the
 *  section headings are real categories. Search goes to the server. */
class KeyCatalog(private val api: ChiefApi) {
    /** The full catalog, loaded once and then grouped locally. */
    var all: KeySection<ServiceCatalog>? by mutableStateOf(null)

    /** The last searched text, trimmed. */
    var query by mutableStateOf("")

    /** The current results. Null means no search. */
    var results: KeySection<List<CatalogService>>? by mutableStateOf(null)

    /** The latest issued search. Only the latest one may settle a
     *  search still left loading. */
    private var searches = 0

    /** Load the full catalog once, grouped locally. */
    suspend fun load() {
        // Finished stays finished: returning to the screen does not
        // download the list again.
        if (all is KeySection.Loaded) return
        // A second open during the fetch does not fetch again.
        if (all == KeySection.Loading) return
        all = KeySection.Loading
        try {
            val section = try {
                val catalog = withContext(Dispatchers.IO) { api.services.list() }
                KeySection.Loaded(catalog)
            } catch (e: ChiefError) {
                KeySection.Failed(e)
            }
            all = section
        } finally {
            // Never leave the catalog loading once the fetch is over.
            if (all is KeySection.Loading) all = KeySection.Failed(ChiefError.wentWrong())
        }
    }

    /** Search the whole catalog. An empty query clears back to
     *  grouped mode. */
    suspend fun search(q: String) {
        // Trimmed and capped at 200 characters, so "  tls  " searches as "tls".
        val wanted = q.trim().take(200)
        // A later search bumps the counter, so only the newest call may settle a search still
        // loading.
        val me = ++searches
        query = wanted
        if (wanted.isEmpty()) {
            results = null
            return
        }
        results = KeySection.Loading
        // Kept so the catch blocks can check whether the caller is still active.
        val context = currentCoroutineContext()
        try {
            val section = try {
                val catalog = withContext(Dispatchers.IO) { api.services.list(wanted) }
                KeySection.Loaded(catalog.services)
            } catch (e: ChiefError) {
                KeySection.Failed(e)
            }
            // A newer search with different text has changed the query, so this result is dropped.
            if (query == wanted) results = section
        } catch (e: Throwable) {
            try {
                // An unexpected throw settles a search still loading as
                // failed. A throw while settling is absorbed only if the
                // boundary contains it, so the original throw escapes.
                if (Boundary.fails(e)) {
                    try {
                        // Settles only when the caller is active, this is still the latest search,
                        // and nothing else has settled it.
                        if (context.isActive && me == searches && results is KeySection.Loading)
                            results = KeySection.Failed(ChiefError.wentWrong())
                    } catch (h: Throwable) {
                        if (!Boundary.contains(h)) throw h
                    }
                }
                // A cancellation rethrown here lands in the catch below.
                throw e
            } catch (c: CancellationException) {
                // Cancelled while the caller is still active: settle the
                // search this call began.
                if (context.isActive) {
                    try {
                        // Same rule as above: only the latest search, and only if still loading.
                        if (me == searches && results is KeySection.Loading)
                            results = KeySection.Failed(ChiefError.wentWrong())
                    } catch (h: Throwable) {
                        if (!Boundary.contains(h)) throw h
                    }
                }
                throw c
            }
        }
    }

    /** Things you run. Pulled out of the grid. */
    val yours: List<CatalogService> get() {
        // With no catalog value there is nothing to list.
        val catalog = all?.value as ServiceCatalog? ?: return emptyList()
        return catalog.services.filter { it.isOrgConnector }
    }

    /** The starting set: popular services, without the ones you run. */
    val popular: List<CatalogService> get() {
        val catalog = all?.value as ServiceCatalog? ?: return emptyList()
        // Org connectors are excluded, so no service appears in both this list and yours.
        return catalog.services.filter { it.popular && !it.isOrgConnector }
    }

    /** Grouped sections. Anything filed outside the API's own categories
     *  first, then the API's own categories, in its own order. */
    val byCategory: List<Pair<String, List<CatalogService>>> get() {
        val catalog = all?.value as ServiceCatalog? ?: return emptyList()
        val services = catalog.services.filter { !it.isOrgConnector }
        val categories = catalog.categories
        val known = categories.map { it.id }
        val groups = categories.mapNotNull { cat ->
            val items = services.filter { it.category == cat.id }
            // Categories with no services give no empty heading.
            if (items.isEmpty()) null else cat.title to items
        }
        // The API's own categories win. A service filed under one of
        // them must never appear a second time.
        val unfiledServices = services.filter { it.category !in known }
        // Services without a known category keep their own title, or "Other" if they have none.
        val loose = unfiledServices.groupBy { it.categoryTitle ?: "Other" }
        val sections = loose.toList() + groups
        // No service twice under any path.
        val regrouped = sections.sumOf { it.second.size }
        // Known and unknown categories split the services, so 3 filed and 2 unfiled give 5,
        // matching the total.
        post(regrouped == services.size) { "each service once" }
        return sections
    }
}
