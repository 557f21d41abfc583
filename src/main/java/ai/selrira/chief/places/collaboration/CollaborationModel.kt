/*
 * Keeps a Compose-observable projection of who is working in either the fleet or one selected
 * space, built from snapshot and change pages. follow() resets the model, reads the space catalog
 * and owner settings, checks any selected space, then loops: it reads a page, applies it to rows,
 * and backs off on failures. loadMore pulls extra snapshot or older rows, and action() runs user
 * writes. Async paths capture generation, which reset() bumps, and drop their results if it
 * changed; projection does the same for paging. checkInvariant re-checks the row, cursor and
 * repository rules after changes.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.client.PicturePlace
import ai.selrira.chief.client.places.CollaborationResource
import ai.selrira.chief.client.places.CollaborationSuggestion
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.CollaborationSummary
import ai.selrira.chief.client.places.collaboration
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.CollaborationApi
import ai.selrira.chief.client.places.CollaborationChange
import ai.selrira.chief.client.places.CollaborationPage
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationSettings
import ai.selrira.chief.client.places.SpaceSummary
import ai.selrira.chief.client.places.collaborationCounts
import ai.selrira.chief.client.places.collaborationOverlaps
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.comparisons.compareBy
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Returns null without a client, without a project id, for a project id that is not a UUID, or
 * when the read throws ChiefError; other throwables propagate. The id is lowercased before it
 * becomes the Space scope.
 */
suspend fun underWaySummary(
    api: ChiefApi?,
    projectId: String?,
): CollaborationSummary? =
    if (api == null || projectId == null || !ChatApi.isUuid(projectId)) {
        null
    } else {
        try {
            api.collaboration.summary(CollaborationScope.Space(projectId.lowercase()))
        } catch (error: ChiefError) {
            null
        }
    }

internal class CollaborationModel {
  /**
   * Sorted copy of rows, rebuilt after each applied page or loadMore batch; the invariant requires
   * it to hold exactly the ids in rows.
   */
  var participants by mutableStateOf<List<CollaborationParticipant>>(emptyList()); private set
  var scope by mutableStateOf<CollaborationScope>(CollaborationScope.Fleet); private set
  var spaces by mutableStateOf<List<SpaceSummary>>(emptyList()); private set
  var ownerSettings by mutableStateOf<CollaborationSettings?>(null); internal set
  var enabled by mutableStateOf<Boolean?>(null); internal set
  var participation by mutableStateOf<Boolean?>(null)
    internal set
  /**
   * Replaced by follow for a selected space and by repositoryAction; must stay distinct, at most
   * 200 entries, and empty until repositoriesRead.
   */
  var repositories by mutableStateOf<List<String>>(emptyList())
    internal set
  var repositoriesRead by mutableStateOf(false)
    private set
  var suggestions by mutableStateOf<List<CollaborationSuggestion>>(emptyList())
    private set
  var suggestionsRead by mutableStateOf(false)
    private set
  var complete by mutableStateOf(false); private set
  /**
   * Next-page token for the snapshot; a snapshot keeps it only when the page also carries a watch
   * cursor, and loadMore drops it once the row cap is hit.
   */
  var more by mutableStateOf<String?>(null)
    private set
  var older by mutableStateOf(false)
    private set

  var narrowed by mutableStateOf(false)
    private set
  var olderRead by mutableStateOf(false)
    private set
  var readingMore by mutableStateOf(false)
    private set
  /**
   * Set when firstRead returns null, so later loop reads go through read() even while cursor is
   * still null.
   */
  private var walking = false
  /**
   * counts() returns null until the first page is applied.
   */
  private var pageRead = false
  /**
   * True once activity in the snapshot can be relied on for exact counts; see sure().
   */
  private var activeRead = false
  var loading by mutableStateOf(false); private set
  var following by mutableStateOf(false); private set
  var connected by mutableStateOf(false); private set
  var acting by mutableStateOf(false); private set
  var failure by mutableStateOf<ChiefError?>(null)
    private set
  var actionFailure by mutableStateOf<ChiefError?>(null)
    private set
  var resourceBusy by mutableStateOf<Set<String>>(emptySet())
    private set
  var resourceFailures by mutableStateOf<Map<String, ChiefError>>(emptyMap())
    private set
  var resourceReset by mutableStateOf<Set<String>>(emptySet())
    private set
  var overlaps by mutableStateOf<Map<String, List<CollaborationResource>>>(emptyMap())
    private set
  var machines by mutableStateOf<Map<String, String>>(emptyMap())
    private set
  private var machinesRead = false
  /**
   * Rows by participant id, kept in insertion order; the source participants is rebuilt from.
   */
  private val rows = LinkedHashMap<String, CollaborationParticipant>()
  private val revisions = LinkedHashMap<String, Long>()
  /**
   * Resource lists that resources() prefers over a row's own list; an id's entry is dropped
   * whenever that row is upserted or withdrawn.
   */
  private var overrides by mutableStateOf<Map<String, List<CollaborationResource>>>(emptyMap())

  private var cursor: String? = null
  /**
   * Bumped by every reset(); in-flight reads and actions compare against it and discard stale
   * results.
   */
  internal var generation = 0L
    private set
  /**
   * Bumped by clearProjection so loadMore results meant for a discarded projection are ignored.
   */
  private var projection = 0L
  private var actionVersion = 0L
  /**
   * Set by loadMore on a cursor reset and consumed once by takeRestart inside follow.
   */
  private var restartWanted = false
  private var spaceId: String? = null
  /**
   * Row cap: loadMore stops inserting at this size, and follow stops following beyond it.
   */
  private val maximum = 4096
  init {
    checkInvariant()
  }

  /**
   * Bumping generation and actionVersion first makes every running read and action discard its
   * outcome, so cleared fields are not refilled by stale data.
   */
  fun reset() {
    generation += 1
    actionVersion += 1
    clearProjection()
    scope = CollaborationScope.Fleet
    spaces = emptyList()
    ownerSettings = null
    enabled = null
    participation = null
    repositories = emptyList()
    repositoriesRead = false
    suggestions = emptyList()
    suggestionsRead = false
    spaceId = null; failure = null; actionFailure = null; machines = emptyMap(); machinesRead = false
    loading = false
    following = false
    connected = false
    acting = false
    checkInvariant()
  }

  suspend fun follow(api: ChiefApi, accountId: String, selectedSpaceId: String?) {
    // Runs until generation changes, the coroutine is cancelled, or a non-retryable error ends it.
    pre(accountId.isNotEmpty()) { "an authenticated account-scoped view" }
    reset()
    val current = generation
    // A malformed selection is reported before any network read, and loading is never raised.
    if (selectedSpaceId != null && !CollaborationApi.isSpaceId(selectedSpaceId)) {
      failure = ChiefError.unreadable("Space collaboration selection")
      return
    }
    spaceId = selectedSpaceId
    loading = true
    following = true
    var failures = 0
    var resets = 0
    try {
      // Catalog and settings are fetched concurrently; if either fails, the scope cancels the
      // other and the error reaches the outer handlers.
      val (catalog, account) = coroutineScope {
        val catalog = async { api.spaces.list() }
        val account = async { api.collaboration.settings() }
        catalog.await() to account.await()
      }
      // One malformed space id rejects the whole directory.
      if (catalog.any { !CollaborationApi.isSpaceId(it.id) }) {
        throw ChiefError.unreadable("collaboration Space directory")
      }
      if (selectedSpaceId != null) {
        val detail = api.spaces.space(selectedSpaceId)
        val conversationId = detail.conversationId
        if (detail.id != selectedSpaceId) {
          throw ChiefError.unreadable("collaboration Space identity")
        }
        // The space must be joined and tied to a UUID conversation; the scope then becomes that
        // conversation's lowercased id, not the space id.
        if (!detail.inSpace || conversationId == null || !ChatApi.isUuid(conversationId)) {
          throw ChiefError(ChiefError.Code.NOT_ALLOWED, "This space isn't open to you right now.")
        }
        val selectedParticipation = api.collaboration.participation(selectedSpaceId)
        val selectedRepositories = api.collaboration.repositories(selectedSpaceId)
        // Re-checked after the awaits because reset() may have run while they were suspended.
        if (current != generation) return
        scope = CollaborationScope.Space(conversationId.lowercase())
        participation = selectedParticipation
        repositories = selectedRepositories
        repositoriesRead = true
      }
      if (current != generation) return
      spaces = catalog
      ownerSettings = account
      enabled = account.enabled
      while (current == generation && coroutineContext.isActive) {
        try {
          val collaboration = api.collaboration
          // Once the view is complete, each read waits up to 15 seconds for changes at the watch cursor.
          val page = when {
            // firstRead is used only while there is no cursor and no null answer has been seen. A
            // null page switches to read() at once, with no delay.
            cursor == null && !walking -> collaboration.firstRead(scope)
            else -> collaboration.read(
              scope = scope,
              cursor = cursor,
              waitMs = if (complete && cursor != null) 15_000 else 0,
            )
          }
          if (page == null) {
            walking = true
            continue
          }
          if (current != generation) return
          apply(page)
          connected = true
          failure = null
          failures = 0
          resets = 0
          // Loading stays raised until a page leaves the view complete.
          loading = !complete
          // A snapshot with no rows but a next token pulls rows through loadMore right away. If
          // that hit a cursor reset, the projection is cleared, and the next pass starts again
          // from firstRead.
          if (page.mode == "snapshot" && page.participants.isEmpty() && more != null) {
            loadMore(api)
            if (takeRestart()) {
              clearProjection()
              continue
            }
          }
          // Machine names are read at most once per reset, and only after some row carries a
          // device id.
          if (!machinesRead && rows.values.any { it.deviceId != null }) readMachines(api, current)
          // With the cap at 4096, 4097 rows stop following, and so do exactly 4096 rows on an
          // incomplete page, since more may be missing; 4096 on a complete page continues.
          if (rows.size > maximum || (rows.size == maximum && !page.complete)) {
            complete = false
            loading = false
            failure = ChiefError(ChiefError.Code.UNAVAILABLE, "This view is full. More agents may be working than it shows.")
            return
          }
          // Short pause after a complete page before the next long-poll read.
          if (page.complete) delay(150)
          checkInvariant()
        } catch (error: ChiefError) {
          if (current != generation) return
          loading = false
          connected = false
          failure = error
          // Cursor resets and transient failures back off exponentially before the next read.
          if (error.reason == "collaboration_cursor_reset_required") {
            clearProjection()
            resets = minOf(resets + 1, 6)
            delay(minOf(250L shl (resets - 1), 16_000L))
          } else if (terminalAccount(error) || error.code in setOf(ChiefError.Code.NOT_FOUND, ChiefError.Code.NOT_ALLOWED)) {
            invalidateAccess(error)
            return
          } else if (error.isTransient) {
            failures = minOf(failures + 1, 5)
            delay(maxOf(1_000L shl failures, error.retryAfterMillis ?: 0L))
          } else {
            return
          }
        }
      }
    } catch (error: ChiefError) {
      // Catches errors raised before the loop, such as the catalog, settings or selected-space
      // checks.
      if (current == generation) {
        if (terminalAccount(error) || error.code in setOf(ChiefError.Code.NOT_FOUND, ChiefError.Code.NOT_ALLOWED)) {
          invalidateAccess(error)
        } else {
          connected = false
          failure = error
        }
      }
    } catch (error: Throwable) {
      // For boundary failures a generic error is recorded, and a nested throwable is swallowed
      // only when Boundary.contains it; the original error, including cancellation, is always
      // rethrown.
      if (Boundary.fails(error)) {
        try {
          if (current == generation) failure = ChiefError.wentWrong()
        } catch (nested: Throwable) {
          if (!Boundary.contains(nested)) throw nested
        }
      }
      throw error
    } finally {
      // Guarded by generation so a newer follow's flags are not cleared by this one ending.
      if (current == generation) { loading = false; following = false; connected = false; checkInvariant() }
    }
  }

  /**
   * Needs a selected space. suggestionsRead is set on failure too, so callers stop waiting;
   * non-ChiefError throwables are rethrown after that.
   */
  suspend fun loadSuggestions(api: ChiefApi) {
    val current = spaceId ?: return
    val generation = generation
    try {
      val value = api.collaboration.suggestions(current)
      if (generation == this.generation) {
        suggestions = value
        suggestionsRead = true
      }
    } catch (error: Throwable) {
      if (Boundary.fails(error)) {
        try {
          if (generation == this.generation) suggestionsRead = true
        } catch (nested: Throwable) {
          if (!Boundary.contains(nested)) throw nested
        }
      }
      if (error !is ChiefError) throw error
      if (generation == this.generation) {
        if (terminalAccount(error)) invalidateAccess(error) else suggestionsRead = true
      }
    }
    checkInvariant()
  }

  private fun apply(page: CollaborationPage) {
    // Requires the page to be for the current scope.
    pre(page.scope == scope) { "the current selected audience" }
    // Only a snapshot that starts with no cursor replaces the rows; snapshots and changes that
    // arrive with a cursor merge into them.
    if (page.mode == "snapshot" && cursor == null) rows.clear()
    for (participant in page.participants) upsert(participant)
    for (change in page.changes) {
      when (change) {
        is CollaborationChange.Upsert -> upsert(change.participant)
        is CollaborationChange.Withdraw -> {
          rows.remove(change.id)
          invalidateResources(change.id)
        }
      }
    }
    // Ordered by owner name, falling back to owner id, then name, then id, so the order is stable
    // between pages.
    participants = rows.values.sortedWith(
      compareBy<CollaborationParticipant> { it.ownerName ?: it.ownerId }.thenBy { it.name }.thenBy { it.id },
    )
    // The watch cursor wins. A watch cursor also marks the view complete, which keeps the rule
    // that a complete view has a cursor.
    cursor = page.watchCursor ?: page.cursor
    complete = page.complete || page.watchCursor != null
    pageRead = true
    if (page.mode == "snapshot") {
      more = if (page.watchCursor == null) null else page.next
      noteView(page, true)
      narrowed = page.narrowed
      val now = SystemClock.elapsedRealtime()
      // Activity is trusted once the snapshot is complete or shows a participant that is no longer active.
      activeRead = page.complete || page.participants.any { participant ->
        !participant.active(now)
      }
    }
    // Recomputed after participants is rebuilt so overlap keys stay within rows.
    updateOverlaps()
    checkInvariant()
  }

  private fun noteView(page: CollaborationPage, replacesView: Boolean) {
    // Older work is offered only when this page replaces the view. It needs older contexts, or,
    // outside the fleet scope, older wordless ones.
    older = replacesView && (page.olderContexts || (scope != CollaborationScope.Fleet && page.olderWordless))
    olderRead = page.olderIncluded
  }

  suspend fun loadMore(api: ChiefApi) {
    // Skips if a read is already running or there is neither a next token nor older work.
    if (readingMore || (more == null && !older)) return
    val current = generation
    val version = projection
    val requestedScope = scope
    readingMore = true
    try {
      // Up to eight reads. The loop continues only while a next token remains and the page added
      // no new row; attempt 7 always publishes. Any productive page rebuilds participants and
      // returns.
      repeat(8) { attempt ->
        val page = api.collaboration.let { collaboration ->
          val selected = more
          if (selected != null) {
            collaboration.read(requestedScope, selected)
          } else {
            collaboration.read(
              scope = requestedScope,
              older = true,
              limit = 100,
            )
          }
        }
        if (current != generation || version != projection) return
        val before = rows.size
        for (participant in page.participants) {
          // Contacts that ended after the snapshot cut are left out.
          if (participant.id !in rows && participant.contactAvailability != "ended_after_snapshot_cut") {
            // At the cap, new rows are skipped; the next token is then dropped and older is
            // cleared through replacesView = false.
            if (rows.size < maximum) rows[participant.id] = participant
          }
        }
        val cappedCoverage = rows.size >= maximum
        more = page.next.takeUnless { cappedCoverage }
        noteView(page, replacesView = !cappedCoverage)
        narrowed = page.narrowed
        if (more == null) activeRead = true
        // Keep paging while pages add nothing new, up to eight reads.
        if (more != null && rows.size <= before && attempt < 7) return@repeat
        participants = rows.values.sortedWith(
          compareBy<CollaborationParticipant> { it.ownerName ?: it.ownerId }.thenBy { it.name }.thenBy { it.id },
        )
        updateOverlaps()
        return
      }
    } catch (error: ChiefError) {
      if (current == generation && version == projection) {
        if (terminalAccount(error)) invalidateAccess(error)
        else if (error.reason == "collaboration_cursor_reset_required") {
          more = null
          older = false
          restartWanted = true
        } else actionFailure = error
      }
    } finally {
      if (current == generation) { readingMore = false; checkInvariant() }
    }
  }

  private suspend fun readMachines(api: ChiefApi, generation: Long) {
    // Marked before the request so a failed device read is not retried on every page.
    machinesRead = true
    val value = try {
      AccountPageApi(api.tools).devices()
        .filter { it.name.isNotEmpty() && it.name != it.kind && it.name != "A device" }
        .associate { it.id.lowercase() to UnderWayWords.machine(it.name) }
    } catch (error: ChiefError) {
      return
    }
    if (generation == this.generation) machines = value
  }

  fun machine(row: CollaborationParticipant): String? = row.deviceId?.let { machines[it.lowercase()] }

  /** Reads the older work of this audience, when there is older work to read. */
  suspend fun loadOlder(api: ChiefApi) {
    if (older) loadMore(api)
  }

  /** Stops sharing one of your own runs with [audience]; the caller reads the board again. */
  suspend fun stop(api: ChiefApi, row: CollaborationParticipant, audience: CollaborationScope) {
    pre(row.viewerOwnsContext) { "only your own work is stopped" }
    action { api.collaboration.privacy(row.id, null, audience) }
  }

  /** The words saying what this run shares with your own work, or null when nothing. */
  fun overlap(row: CollaborationParticipant): String? =
    overlaps[row.id]?.let { UnderWayWords.alsoInYourWork(it) }

  /** Reads the pictures of these owners (lowercased ids) into [people], in this space's place. */
  suspend fun readOwners(api: ChiefApi, people: PeopleMap?, owners: List<String>) {
    val space = scope as? CollaborationScope.Space ?: return
    if (people == null || owners.isEmpty()) return
    // Owners are matched on lowercased owner ids, one row per owner; this runs only in a Space
    // scope.
    val rows = participants.filter { it.ownerId.lowercase() in owners }.distinctBy { it.ownerId.lowercase() }
    if (rows.isNotEmpty()) people.refresh(api.pictures, PicturePlace("conversation", space.sharedId), rows)
  }

  /**
   * With a complete view whose activity was read, counts are exact. Otherwise they are sure only
   * if some participant is already inactive at now.
   */
  fun sure(now: Long): Boolean = if (!complete || !activeRead) participants.any { !it.active(now) } else true

  /**
   * Null until a page has been applied; atLeast marks counts that may be low.
   */
  fun counts(now: Long): CollaborationSummary? =
    if (pageRead) collaborationCounts(participants, overlaps, now).copy(atLeast = !sure(now)) else null

  /**
   * Returns the pending restart request and clears it.
   */
  fun takeRestart(): Boolean = restartWanted.also { restartWanted = false }

  private fun upsert(participant: CollaborationParticipant) {
    rows[participant.id] = participant
    invalidateResources(participant.id)
  }

  private fun invalidateResources(id: String) {
    overrides = overrides - id
    resourceBusy = resourceBusy - id
    resourceFailures = resourceFailures - id
    resourceReset = resourceReset - id
    // Per-id change counter; the first invalidation of an id gives 1.
    revisions[id] = revisions.getOrElse(id) { 0L } + 1
  }

  fun resources(row: CollaborationParticipant): List<CollaborationResource> =
    overrides[row.id] ?: row.resources

  suspend fun setEnabled(value: Boolean, api: ChiefApi) {
    // Does nothing until follow has read owner settings; the generation is captured before the
    // action so a reset during the write discards its result.
    val account = ownerSettings ?: return
    val generation = generation
    action { setEnabledAction(api, account, value, generation, this) }
  }

  suspend fun setParticipation(value: Boolean, api: ChiefApi) {
    val current = spaceId ?: return
    val generation = generation
    action { setParticipationAction(api, current, value, generation, this) }
  }

  suspend fun restore(id: String, api: ChiefApi) {
    // Only in a Space scope; the id must be an exact UUID.
    pre(ChatApi.isUuid(id)) { "an exact owned context UUID" }
    val selectedScope = scope as? CollaborationScope.Space ?: return
    action { restoreAction(api, id, selectedScope) }
  }

  suspend fun repository(entry: String, remove: Boolean, api: ChiefApi) {
    // The entry must be 1 to 1000 characters, and a space must be selected.
    pre(entry.isNotEmpty() && entry.length <= 1_000) { "a bounded exact repository" }
    val current = spaceId ?: return
    val generation = generation
    action { repositoryAction(api, current, remove, entry, generation, this) }
  }

  /**
   * Each call takes a new actionVersion, so only the latest action clears acting or records its
   * error; reset() also bumps it. Non-ChiefError throwables propagate.
   */
  private suspend fun action(operation: suspend () -> Unit) {
    val current = generation
    val version = actionVersion + 1
    actionVersion = version
    acting = true
    actionFailure = null
    try {
      operation()
    } catch (error: ChiefError) {
      if (current == generation && version == actionVersion) {
        if (terminalAccount(error)) invalidateAccess(error)
        else actionFailure = error
      }
    } finally {
      if (current == generation && version == actionVersion) { acting = false; checkInvariant() }
    }
  }

  private fun invalidateAccess(error: ChiefError) {
    // The error is set after reset() so it survives the clear.
    reset()
    failure = error
    checkInvariant()
  }

  private fun terminalAccount(error: ChiefError): Boolean =
    error.code == ChiefError.Code.UNAUTHORIZED || error.reason == "account_changed"

  /**
   * Goes through resources(), so overrides count toward overlaps.
   */
  private fun updateOverlaps() { overlaps = collaborationOverlaps(participants, ::resources) }

  private fun clearProjection() {
    // Invalidates running loadMore calls; the null cursor makes the next follow read start from
    // firstRead.
    projection += 1
    cursor = null
    rows.clear(); participants = emptyList()
    complete = false; more = null; older = false; narrowed = false; olderRead = false; activeRead = false; readingMore = false; walking = false; pageRead = false; restartWanted = false
    overrides = emptyMap(); revisions.clear()
    resourceBusy = emptySet(); resourceFailures = emptyMap(); resourceReset = emptySet()
    overlaps = emptyMap()
  }

  private fun checkInvariant() {
    val ids = participants.map { it.id }
    invariant(ids.toSet().size == ids.size && participants.size == rows.size) { "one exact context per current projection" }
    // Participants may exceed the cap by up to 100, since apply upserts before follow checks the
    // size.
    invariant(participants.size <= maximum + 100 && overrides.values.all { it.size <= 4096 }) { "bounded current contexts/resources with explicit remaining coverage" }
    invariant(!complete || cursor != null) { "complete projection retains its watch cursor" }
    invariant(repositories.size <= 200 && repositories.toSet().size == repositories.size) { "bounded exact Space attachments" }
    invariant(repositoriesRead || repositories.isEmpty()) { "attachments are known once read" }
    invariant(overlaps.keys.all { it in rows }) { "an overlap belongs to work in view" }
  }
}
