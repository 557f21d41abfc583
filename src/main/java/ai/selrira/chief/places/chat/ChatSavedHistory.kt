/*
 * Stores chat history in one SQLite database per account and origin: saved conversation ranges as
 * JSON payloads, a head inventory in targets, aliases that map coordinates to a canonical copy,
 * denial generations, replaced incarnations, delivery receipts, and feed and lease values in meta.
 * Each operation goes through database(), which opens the file on the IO dispatcher under the
 * shared mutex, creates and migrates the schema, checks the stored identity and turns the caught
 * SQLite, IO, serialization and ChiefError failures into null. Most operations also require the
 * caller's lease: registerHistory records it in memory, beginHistory writes it into meta, and
 * owns() compares the two. commitRange stores ranges and aliases and then evicts down to a budget.
 * readRange, search and updateEarlierRanges read ranges back through rangeIn, which rejects rows
 * that are too old, expired or damaged.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChangeFrame
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ChatSearchHit
import ai.selrira.chief.client.places.ConversationHistoryBatch
import ai.selrira.chief.client.places.ConversationHistoryHead
import ai.selrira.chief.client.places.ConversationHistoryResponse
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.SystemClock

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/// Saved conversation history, kept in one SQLite database per account and origin.
/// Every database access runs under one process-wide mutex and is refused once the
/// database file is retired or the account is no longer signed in.
public class ChatSavedHistory(
    private val directory: File,
) {
    /**
     * State shared by every instance in the process. Two ChatSavedHistory objects with different
     * directories still serialize on the same mutex, and the maps are keyed by database file path.
     */
    public companion object {
        @Volatile
        internal var signedIn: (account: String, origin: String) -> Boolean = { _, _ -> true }
        /**
         * Guards every open in database() and the deletion in eraseAll, so at most one connection
         * is open at a time across all instances.
         */
        private val mutex = Mutex()
        /**
         * Database paths that database() refuses to open; registerHistory removes a path so that
         * it can be opened again.
         */
        private val retired = ConcurrentHashMap.newKeySet<String>()
        /**
         * In-memory lease per database path. registerHistory sets it and revokeHistory removes it
         * only on an exact match. commitRange, beginHistory, heads, acknowledgeReceipts and
         * persistFeed compare it with the caller's lease in addition to the lease stored in meta.
         */
        private val leases = ConcurrentHashMap<String, String>()
        /**
         * elapsedRealtime of the last successful persistFeed write per path; persistFeed uses it
         * to skip repeated clean writes.
         */
        private val feedWrittenAt = ConcurrentHashMap<String, Long>()
        /**
         * Runs of Unicode letters, numbers and combining marks. The same pattern tokenizes queries
         * and message text, so the tokens line up; for example "don't stop" yields "don", "t" and
         * "stop".
         */
        private val SEARCH_WORD = Regex("[\\p{L}\\p{N}\\p{M}]+")
    }

    /**
     * One saved range row as read back by rangeIn. canonical stays JsonNull until the payload is
     * verified. segments is filled only by readRange with verifyEarlier. paintUntilElapsed is an
     * elapsedRealtime deadline, not a wall-clock time.
     */
    public data class Range(
        public val copy: String,
        public val shared: String?,
        public val space: String?,
        public val discussion: String,
        public val access: ConversationOpenAccess,
        public val selector: String,
        public val incarnation: String,
        public val cursor: Long,
        public val target: Long,
        public val expiresAt: Long?,
        public val canonical: JsonElement,
        public val segments: List<JsonElement> = emptyList(),
        public val paintUntilElapsed: Long = 0,
    )

    /**
     * Lookup coordinates for a range. target may be an alias and is resolved to a copy through
     * history_aliases. An empty selector names the newest page of a conversation; a non-empty one
     * names an older stored page.
     */
    internal data class RangeKey(
        val target: String,
        val discussion: String,
        val access: ConversationOpenAccess,
        val selector: String = "",
    )

    /**
     * Builds the path as 64 lowercase hex digits of SHA-256 over the lowercased account, a newline
     * and the origin, followed by the suffix. Accounts that differ only in case therefore share a
     * file, while the case of origin is kept. Hex digits contain no path separator, which is why
     * the postcondition below holds.
     */
    private fun file(
        account: String,
        origin: String,
        suffix: String,
    ): File {
        /**
         * Both parts must be non-empty; an empty account or origin would otherwise all hash into
         * shared names.
         */
        pre(account.isNotEmpty() && origin.isNotEmpty()) { "a reading is an account's on a server" }
        /**
         * The newline separator keeps pairs such as ("ab", "c") and ("a", "bc") from hashing the
         * same input.
         */
        val digest = MessageDigest.getInstance("SHA-256").digest("${account.lowercase()}\n$origin".toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(directory, "$name$suffix").also {
            check(ContractKind.POSTCONDITION, it.parentFile == directory) { "a file in the folder" }
        }
    }

    /**
     * Gate for all SQLite access. It returns null when the path is retired, the account is not
     * signed in, the directory cannot be created, the stored identity differs, or one of the
     * caught exceptions is thrown. Callers map null to their own default. body runs inside the
     * lock on an IO thread, and the connection is closed by use once body returns.
     */
    private suspend fun <T> database(
        account: String,
        origin: String,
        body: (SQLiteDatabase) -> T,
    ): T? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                try {
                    // Checked on every call, so a retirement or sign-out takes effect at the next
                    // access, even for a lease that is still registered.
                    if (file(account, origin, ".history.sqlite").path in retired ||
                        !signedIn(account, origin) ||
                        (!directory.isDirectory && !directory.mkdirs())
                    ) {
                        return@withLock null
                    }
                    // A fresh connection is opened per call, and every CREATE below is idempotent,
                    // so a missing or deleted file is rebuilt on demand.
                    SQLiteDatabase.openOrCreateDatabase(file(account, origin, ".history.sqlite"), null).use { db ->
                        db.execSQL("CREATE TABLE IF NOT EXISTS meta(id TEXT PRIMARY KEY,payload TEXT NOT NULL)")
                        // One row per conversation head: the head's JSON, its target cursor,
                        // current and unread flags, activity, and the lease that wrote it.
                        db.execSQL("CREATE TABLE IF NOT EXISTS targets(id TEXT PRIMARY KEY,head TEXT NOT NULL,target INTEGER NOT NULL,current INTEGER NOT NULL,activity TEXT NOT NULL,unread INTEGER NOT NULL,lease TEXT NOT NULL)")
                        // Messages per copy and discussion whose delivery still has to be
                        // acknowledged; delivered starts at 0 and acknowledgeReceipts sets it.
                        db.execSQL("CREATE TABLE IF NOT EXISTS receipts(id TEXT NOT NULL,discussion TEXT NOT NULL,message TEXT NOT NULL,delivered INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(id,discussion,message))")
                        // Maps a lowercased coordinate and access to the canonical copy. proof is
                        // the authorization time of the range that last wrote the alias.
                        db.execSQL(
                            """CREATE TABLE IF NOT EXISTS history_aliases(
                        target TEXT NOT NULL, access TEXT NOT NULL, copy TEXT NOT NULL, proof INTEGER NOT NULL,
                        PRIMARY KEY(target,access))""",
                        )
                        // Saved pages. The key is copy, discussion, access and selector. wall and
                        // elapsed record when the row was written, on the two clocks rangeIn uses
                        // to measure age.
                        db.execSQL(
                            """CREATE TABLE IF NOT EXISTS history_ranges(
                        copy TEXT NOT NULL, discussion TEXT NOT NULL, access TEXT NOT NULL, selector TEXT NOT NULL,
                        shared TEXT, space TEXT, incarnation TEXT NOT NULL, cursor INTEGER NOT NULL, target INTEGER NOT NULL,
                        proof INTEGER NOT NULL, wall INTEGER NOT NULL, elapsed INTEGER NOT NULL,
                        bytes INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(copy,discussion,access,selector))""",
                        )
                        // Per-copy floor of the denial generation; denyLiveRange writes it and
                        // commitRange rejects live frames below it.
                        db.execSQL(
                            """CREATE TABLE IF NOT EXISTS history_denials(
                        copy TEXT PRIMARY KEY, generation INTEGER NOT NULL)""",
                        )
                        // Live incarnations that removeIncarnation dropped; commitRange refuses to
                        // save them again.
                        db.execSQL(
                            """CREATE TABLE IF NOT EXISTS history_replaced(
                        copy TEXT NOT NULL, discussion TEXT NOT NULL, incarnation TEXT NOT NULL,
                        PRIMARY KEY(copy,discussion,incarnation))""",
                        )
                        // The account and origin stored in the file. A file whose stored pair
                        // differs is never used, even though its name matched.
                        val identity = ChiefJson.objectOf("account" to account, "origin" to origin).toString()
                        val existing =
                            db.rawQuery("SELECT payload FROM meta WHERE id='identity'", null).use { cursor ->
                                if (cursor.moveToFirst()) cursor.getString(0) else null
                            }
                        if (existing != null && existing != identity) return@withLock null
                        // INSERT OR IGNORE records the identity on the first open only.
                        db.execSQL("INSERT OR IGNORE INTO meta VALUES('identity',?)", arrayOf(identity))
                        val version =
                            db.rawQuery("PRAGMA user_version", null).use { cursor ->
                                if (cursor.moveToFirst()) cursor.getInt(0) else 0
                            }
                        // Runs inside a transaction so that a failed step leaves the version
                        // untouched. The CREATE statement for history_ranges above has no expires
                        // column, so new files also depend on the ALTER here to gain it.
                        if (version < 4) {
                            db.beginTransaction()
                            try {
                                if (version < 3) db.execSQL("DROP TABLE IF EXISTS pages")
                                db.execSQL("ALTER TABLE history_ranges ADD COLUMN expires INTEGER")
                                db.execSQL("PRAGMA user_version = 4")
                                db.setTransactionSuccessful()
                            } finally {
                                db.endTransaction()
                            }
                        }
                        // The legacy JSON file must be gone before body runs. A failed delete
                        // throws IOException, which is caught below, so every call returns null
                        // until the delete succeeds.
                        file(account, origin, ".json").let { if (it.exists() && !it.delete()) throw IOException("legacy reading cache could not be retired") }
                        body(db)
                    }
                } catch (e: SQLiteException) {
                    null
                } catch (e: IOException) {
                    null
                } catch (e: SerializationException) {
                    null
                } catch (e: ChiefError) {
                    null
                }
            }
        }

    /**
     * Reads the saved directory reading from meta without a lease check. A payload that does not
     * decode throws SerializationException, which database() turns into null.
     */
    internal suspend fun load(
        account: String,
        origin: String,
    ): ChatSavedReading? =
        database(account, origin) { database ->
            database.rawQuery("SELECT payload FROM meta WHERE id='reading'", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    ChiefJson.format.decodeFromString(ChatSavedReading.serializer(), cursor.getString(0))
                } else {
                    null
                }
            }
        }

    /**
     * Returns the copy itself, then the shared id from its stored head, then every live alias that
     * points to the copy, with duplicates removed. When the database is unavailable it falls back
     * to just the copy.
     */
    internal suspend fun historyAliases(
        account: String,
        origin: String,
        copy: String,
    ): List<String> =
        database(account, origin) { database ->
            pre(ChatApi.isUuid(copy)) { "a canonical history coordinate" }
            // Heads longer than 65,536 characters are not loaded, and a head only counts when it
            // parses to this same id.
            val identity =
                database.rawQuery("SELECT head FROM targets WHERE id=? AND length(head)<=65536", arrayOf(copy)).use { cursor ->
                    if (cursor.moveToFirst()) {
                        ConversationHistoryHead.of(
                            ChiefJson.parse(cursor.getString(0), "saved history identity"),
                        )
                    } else {
                        null
                    }
                }?.takeIf { it.id == copy }
            // Live access only, so aliases recorded for other access kinds are not returned.
            val aliases =
                database.rawQuery(
                    "SELECT target FROM history_aliases WHERE copy=? AND access='live'",
                    arrayOf(copy),
                ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
            listOfNotNull(copy, identity?.sharedId).plus(aliases).distinct()
        } ?: listOf(copy)

    /**
     * Resolves key.target through history_aliases for the key's access and falls back to the
     * lowercased target itself. It then loads the range for that copy. With verifyEarlier, it also
     * attaches the canonical JSON of every older page of the same incarnation that still reads
     * back. The transaction gives the newest page and the older pages one consistent view.
     */
    internal suspend fun readRange(
        account: String,
        origin: String,
        lease: String,
        key: RangeKey,
        verifyEarlier: Boolean = false,
    ): Range? =
        database(account, origin) { database ->
            database.beginTransaction()
            try {
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back; nothing has been written at that point.
                if (!owns(database, lease)) return@database null
                val copy =
                    database.rawQuery(
                        "SELECT copy FROM history_aliases WHERE target=? AND access=?",
                        arrayOf(key.target.lowercase(), key.access.wire),
                    ).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else key.target.lowercase()
                    }
                val range = rangeIn(database, copy, key)
                val checked =
                    if (range == null || !verifyEarlier) {
                        range
                    } else {
                        // Older pages that fail rangeIn are left out of segments instead of
                        // failing the whole read.
                        range.copy(segments = earlierRanges(database, range, key).map { it.canonical }.toList())
                    }
                database.setTransactionSuccessful()
                checked
            } finally {
                database.endTransaction()
            }
        }

    /// Older stored pages of the same live incarnation, newest first.
    private fun earlierRanges(
        database: SQLiteDatabase,
        range: Range,
        key: RangeKey,
        cancellation: Job? = null,
    ): Sequence<Range> =
        sequence {
            // The selector list is read eagerly on the first iteration, so later yields depend
            // only on rangeIn for each row.
            val selectors =
                database.rawQuery(
                    """SELECT selector FROM history_ranges WHERE copy=? AND discussion=? AND access=?
                AND incarnation=? AND selector<>'' AND cursor<? ORDER BY cursor DESC""",
                    arrayOf(range.copy, key.discussion, key.access.wire, range.incarnation, range.cursor.toString()),
                ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
            for (selector in selectors) {
                // Checked between pages, so a long scan stops once the calling job is cancelled.
                cancellation?.ensureActive()
                // An older page that no longer verifies is skipped and the scan continues.
                val earlier = rangeIn(database, range.copy, key.copy(selector = selector)) ?: continue
                yield(earlier)
            }
        }

    /**
     * validUntil is an elapsedRealtime deadline, after which the hits should no longer be shown.
     */
    public data class SearchMatches(
        val hits: List<ChatSearchHit> = emptyList(),
        val validUntil: Long? = null,
    )

    /**
     * Full-text search over saved live pages. The last query word matches as a prefix, and the
     * others must appear as whole words anywhere in a message. The scan covers up to 32 newest
     * pages and all of their older pages, and keeps the 50 newest matching messages.
     */
    internal suspend fun search(
        account: String,
        origin: String,
        lease: String,
        query: String,
        target: String?,
        discussion: String?,
        incarnation: String?,
    ): SearchMatches {
        /**
         * A discussion is only meaningful inside one conversation, so a target must come with it.
         */
        pre(discussion == null || target != null) { "a discussion narrows an exact conversation" }
        pre(incarnation == null || target != null) { "a membership witness narrows the selected conversation" }
        /**
         * The query is limited to its first 200 characters and 12 words, all lowercased; for
         * example "Hello Wor" gives ["hello", "wor"].
         */
        val words = SEARCH_WORD.findAll(query.take(200)).take(12).map { it.value.lowercase() }.toList()
        if (words.isEmpty()) return SearchMatches()
        /**
         * The Job is captured here because body is not a suspend function and cannot read
         * coroutineContext itself; it is used for cancellation checks inside the scan.
         */
        val cancellation = coroutineContext[Job]
        return database(account, origin) { database ->
            if (!owns(database, lease)) return@database SearchMatches()
            val copy =
                target?.lowercase()?.let { identity ->
                    database.rawQuery(
                        "SELECT copy FROM history_aliases WHERE target=? AND access='live'",
                        arrayOf(identity),
                    ).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else identity
                    }
                }
            // The main discussion is stored as the empty string, so "main" is mapped to "" before
            // matching.
            val wireDiscussion = discussion?.lowercase()?.takeIf { it != "main" }
            val scope =
                when {
                    // Without a target the search spans every saved conversation; with one it
                    // narrows to the resolved copy and, optionally, one discussion.
                    copy == null -> ""
                    discussion == null -> "AND r.copy=?"
                    else -> "AND r.copy=? AND r.discussion=?"
                }
            val arguments =
                when {
                    copy == null -> null
                    discussion == null -> arrayOf(copy)
                    else -> arrayOf(copy, wireDiscussion.orEmpty())
                }
            // Newest pages of live ranges only. Conversations with no targets row count as current
            // through COALESCE. The 32 rows with the highest proof are taken.
            val ranges =
                database.rawQuery(
                    """SELECT r.copy,r.discussion FROM history_ranges r LEFT JOIN targets t ON t.id=r.copy
                WHERE r.access='live' AND r.selector='' AND COALESCE(t.current,1)=1 $scope
                ORDER BY r.proof DESC LIMIT 32""",
                    arguments,
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            add(RangeKey(cursor.getString(0), cursor.getString(1), ConversationOpenAccess.LIVE))
                        }
                    }
                }
            // Newest message first, then by message id.
            val order = compareByDescending<ChatSearchHit> { it.at }.thenBy { it.messageId }
            // Hits sorted newest first, so last() is always the weakest retained hit. byMessage
            // indexes the same hits by message id so that a repeated message replaces its earlier
            // hit.
            val retained = TreeSet<ChatSearchHit>(order)
            val byMessage = LinkedHashMap<String, ChatSearchHit>()
            // Lowered to the earliest paint deadline of any range that contributed a hit.
            var validUntil = Long.MAX_VALUE
            for (key in ranges) {
                cancellation?.ensureActive()
                // The range's target field already holds the copy, so no alias lookup is needed
                // here.
                val local = rangeIn(database, key.target, key) ?: continue
                // With a membership witness, only ranges whose incarnation matches are searched.
                if (incarnation != null && local.incarnation != incarnation) continue
                for (range in sequenceOf(local) + earlierRanges(database, local, key, cancellation)) {
                    cancellation?.ensureActive()
                    val page =
                        ConversationHistoryBatch(range.canonical)
                            .page(range.canonical, local.copy, local.shared != null || local.space != null)
                    for (message in page.messages) {
                        // A message seen again only replaces its hit when it is newer.
                        val prior = byMessage[message.id]
                        // compareValues orders a null timestamp before any non-null one, so an
                        // undated repeat never replaces a dated hit.
                        if (prior != null && compareValues(message.at, prior.at) <= 0) continue
                        // When 50 hits are held, a candidate must be strictly newer than the
                        // weakest, or equally old with a smaller id. For example, with the weakest
                        // hit at 100 and id "m5", a message at 100 with id "m3" is kept, while
                        // "m7" is skipped.
                        if (retained.size == 50) {
                            val lowest = retained.last()
                            val rank = compareValues(message.at, lowest.at)
                            if (rank < 0 || (rank == 0 && message.id >= lowest.messageId)) continue
                        }
                        // Checked before any change to retained, so a message whose text does not
                        // match leaves the collections untouched.
                        val snippet = savedSnippet(message.text, words) ?: continue
                        // The earlier hit for the same message is removed so that the newer one
                        // can take its place in sort order.
                        prior?.let { retained -= it }
                        val hit =
                            ChatSearchHit(
                                local.copy,
                                local.shared,
                                local.space,
                                if (local.space == null) null else local.discussion.ifEmpty { "main" },
                                null,
                                message.id,
                                message.at,
                                message.agent ?: message.authorName ?: "Someone",
                                snippet,
                                emptyList(),
                            )
                        // A message that replaced its prior hit has already lowered the size below
                        // 50, so this eviction applies only to new message ids.
                        if (retained.size == 50) byMessage.remove(retained.pollLast().messageId)
                        retained += hit
                        byMessage[message.id] = hit
                        // Both the newest page and the page that held this message limit how long
                        // the result may be shown.
                        validUntil = minOf(validUntil, minOf(local.paintUntilElapsed, range.paintUntilElapsed))
                    }
                }
            }
            // retained and byMessage must stay in one-to-one correspondence and never exceed the
            // limit of 50.
            post(retained.size == byMessage.size && retained.size <= 50) {
                "at most fifty distinct results retained while scanning"
            }
            // With no hits there is no deadline, so validUntil stays null instead of
            // Long.MAX_VALUE.
            SearchMatches(retained.toList(), if (retained.isNotEmpty()) validUntil else null)
        } ?: SearchMatches()
    }

    /**
     * Returns null unless the text contains every query word except the last and some word that
     * starts with the last one. Otherwise it returns a window around the first prefix match, with
     * ellipses marking cut ends.
     */
    private fun savedSnippet(
        text: String,
        words: List<String>,
    ): String? {
        val prefix = words.last()
        // The words may appear in any order; each one found is removed from pending.
        val pending = words.dropLast(1).toMutableSet()
        var prefixAt: Int? = null
        for (word in SEARCH_WORD.findAll(text)) {
            val value = word.value.lowercase()
            pending -= value
            // Only the first word that starts with the prefix fixes the window. With a single
            // query word, pending is empty from the start.
            if (prefixAt == null && value.startsWith(prefix)) prefixAt = word.range.first
            // The scan stops as soon as the prefix position is known and every other word has been
            // seen.
            if (prefixAt != null && pending.isEmpty()) break
        }
        if (prefixAt == null || pending.isNotEmpty()) return null
        // The window starts 48 code points before the match. For example, a match at code point
        // 100 starts the window at 52, and a match at code point 10 starts it at 0. Counting in
        // code points keeps surrogate pairs whole.
        val from = text.offsetByCodePoints(0, (text.codePointCount(0, prefixAt) - 48).coerceAtLeast(0))
        // The window is at most 136 code points, so in the example it ends at 188, or at the end
        // of the text if that comes first.
        val to = text.offsetByCodePoints(from, minOf(136, text.codePointCount(from, text.length)))
        return buildString {
            if (from > 0) append('…')
            append(text, from, to)
            if (to < text.length) append('…')
        }
    }

    /**
     * Loads one range. The row must have a positive proof, clocks that have not run backwards, an
     * age under one week and an unexpired lifetime. The payload is then read in chunks, and its
     * length, snapshot flag and cursor must match the row. Any failed check returns null.
     */
    private fun rangeIn(
        database: SQLiteDatabase,
        copy: String,
        key: RangeKey,
    ): Range? {
        val selector = arrayOf(copy, key.discussion, key.access.wire, key.selector)
        val row =
            database.rawQuery(
                """SELECT shared,space,incarnation,cursor,target,proof,wall,elapsed,length(payload),expires
            FROM history_ranges WHERE copy=? AND discussion=? AND access=? AND selector=?""",
                selector,
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    return null
                }
                // Age is taken as the larger of the wall-clock and elapsedRealtime deltas, so
                // moving either clock alone cannot make a row look younger.
                val now = System.currentTimeMillis()
                val elapsed = SystemClock.elapsedRealtime()
                // After a reboot elapsedRealtime restarts near zero, which makes realtimeElapsed
                // negative and rejects the row.
                val wallElapsed = now - cursor.getLong(6)
                val realtimeElapsed = elapsed - cursor.getLong(7)
                val localAge = maxOf(wallElapsed, realtimeElapsed)
                val proof = cursor.getLong(5)
                // A NULL expires means the row has no expiry beyond the one-week limit.
                val expires = cursor.getLong(9).takeUnless { cursor.isNull(9) }
                // 604,800,000 ms is seven days. expires minus proof is the lifetime granted at
                // authorization. For example, proof 1,000 and expires 3,601,000 allow a local age
                // of less than one hour.
                if (proof <= 0 ||
                    wallElapsed < 0 ||
                    realtimeElapsed < 0 ||
                    localAge >= 604_800_000L ||
                    expires != null &&
                    (now >= expires || localAge >= expires - proof)
                ) {
                    return null
                }
                // A saved range stays paintable for at most a week and never past its expiry.
                val remaining =
                    if (expires != null) minOf(expires - now, expires - proof - localAge) else Long.MAX_VALUE
                // The range stays paintable for the smallest of what is left of the week, the time
                // until expiry and the unused lifetime. For example, a row that is two days old
                // with no expiry gets five more days.
                val advertised = minOf(604_800_000L - localAge, remaining)
                val range =
                    Range(
                        copy = copy,
                        shared = cursor.getString(0),
                        space = cursor.getString(1),
                        discussion = key.discussion,
                        access = key.access,
                        selector = key.selector,
                        incarnation = cursor.getString(2),
                        cursor = cursor.getLong(3),
                        target = cursor.getLong(4),
                        expiresAt = expires,
                        canonical = JsonNull,
                        paintUntilElapsed = elapsed + advertised,
                    )
                // Carries the character length of the payload, so the chunked read below knows how
                // many characters to expect.
                range to cursor.getLong(8)
            }
        // Payloads can reach 32 MiB, so they are read in slices of 250,000 characters and no
        // single cursor row holds the whole payload.
        val chunk = 250_000L
        val encoded = StringBuilder()
        // substr in SQLite is 1-based, so reading starts at offset 1.
        var offset = 1L
        while (offset <= row.second) {
            database.rawQuery(
                """SELECT substr(payload,?,?) FROM history_ranges
                WHERE copy=? AND discussion=? AND access=? AND selector=?""",
                arrayOf(offset.toString(), chunk.toString()) + selector,
            ).use { output ->
                if (output.moveToFirst()) {
                    encoded.append(output.getString(0))
                }
            }
            offset += chunk
        }
        // SQLite's length() counts characters, so the code point count must equal it; a short read
        // returns null.
        if (encoded.codePointCount(0, encoded.length).toLong() != row.second) return null
        val payload = encoded.toString()
        val canonical = ChiefJson.parse(payload, "saved conversation range")
        val batch = ConversationHistoryBatch(canonical)
        // Only a snapshot whose cursor matches the row's stored cursor is accepted; anything else
        // reads as absent.
        return if (batch.snapshot && batch.cursor == row.first.cursor) row.first.copy(canonical = canonical) else null
    }

    /// Current live records whose saved cursor is behind their target.
    internal suspend fun dueRanges(
        account: String,
        origin: String,
        lease: String,
    ): List<Pair<RangeKey, Long>> =
        database(account, origin) { database ->
            database.rawQuery(
                """SELECT t.head,coalesce(r.discussion,''),r.copy IS NOT NULL
                FROM targets t LEFT JOIN history_ranges r ON r.copy=t.id AND r.access='live' AND r.selector=''
                WHERE t.current=1 AND t.lease=? AND r.copy IS NOT NULL AND r.cursor<max(t.target,r.target)
                ORDER BY (r.copy IS NOT NULL) DESC,t.unread DESC,t.activity DESC
                LIMIT 32""",
                arrayOf(lease),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val head =
                            ConversationHistoryHead.of(
                                ChiefJson.parse(cursor.getString(0), "saved history head"),
                            )
                        val target = head.wire.get("space_id").string ?: head.id
                        val discussion = cursor.getString(1)
                        val future = cursor.getInt(2) == 0 && head.activity.isBlank()
                        if (!future) add(RangeKey(target, discussion, ConversationOpenAccess.LIVE) to head.target)
                    }
                }
            }
        }.orEmpty()

    /**
     * Returns the stored target cursor of a current head written by this lease. When active is
     * given, the cursor is returned only if the stored head JSON has admitted set to true.
     */
    internal suspend fun knownHead(
        account: String,
        origin: String,
        lease: String,
        id: String,
        active: String?,
    ): Long? =
        database(account, origin) { database ->
            database.rawQuery("SELECT head,target FROM targets WHERE id=? AND lease=? AND current=1", arrayOf(id, lease)).use { cursor ->
                if (!cursor.moveToFirst()) return@database null
                if (active != null) {
                    val head = ChiefJson.parse(cursor.getString(0), "signed history head")
                    if (head.get("admitted").bool == true) cursor.getLong(1) else null
                } else {
                    cursor.getLong(1)
                }
            }
        }

    /// Targets whose newest live range carries a signed proof written within the
    /// last week and not yet expired.
    internal suspend fun eligibleLatestTargets(
        account: String,
        origin: String,
        lease: String,
    ): Set<String> =
        database(account, origin) { database ->
            if (!owns(database, lease)) return@database emptySet()
            // These checks mirror rangeIn. Using 604,799,999 with inclusive BETWEEN accepts ages
            // up to one millisecond under seven days, matching rangeIn, which rejects seven days
            // or more. The upper bounds reject rows stamped in the future.
            val now = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            val arguments =
                arrayOf(
                    (now - 604_799_999L).toString(),
                    now.toString(),
                    (elapsed - 604_799_999L).toString(),
                    elapsed.toString(),
                    now.toString(),
                    now.toString(),
                    elapsed.toString(),
                )
            // Only the main discussion's newest live page counts. Targets come from the aliases,
            // so every coordinate that resolves to an eligible copy is returned.
            database.rawQuery(
                """SELECT a.target FROM history_aliases a JOIN history_ranges r
                ON r.copy=a.copy AND r.access=a.access
                WHERE r.access='live' AND r.discussion='' AND r.selector='' AND r.proof>0
                AND r.wall BETWEEN ? AND ? AND r.elapsed BETWEEN ? AND ?
                AND (r.expires IS NULL OR (r.expires>CAST(? AS INTEGER) AND r.expires-r.proof>max(?-r.wall,?-r.elapsed)))""",
                arguments,
            ).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
        }.orEmpty()

    /// The oldest cursor retained for this exact live incarnation.
    internal suspend fun replayStart(
        account: String,
        origin: String,
        lease: String,
        range: Range,
    ): Long =
        database(account, origin) { database ->
            if (!owns(database, lease)) return@database range.cursor
            database.rawQuery(
                """SELECT min(cursor) FROM history_ranges
                WHERE copy=? AND discussion=? AND access='live' AND incarnation=?""",
                arrayOf(range.copy, range.discussion, range.incarnation),
            ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else range.cursor }
        } ?: range.cursor

    /// Rewrites each older stored page of this live incarnation through the newer
    /// batch, in the same transaction; pages that no longer read back are dropped.
    private fun updateEarlierRanges(
        database: SQLiteDatabase,
        key: RangeKey,
        response: ConversationHistoryResponse,
    ) {
        // Only pages older than the incoming batch are rewritten; pages of other incarnations are
        // left alone.
        val selectors =
            database.rawQuery(
                """SELECT selector FROM history_ranges WHERE copy=? AND discussion=? AND access='live'
            AND incarnation=? AND selector<>'' AND cursor<?""",
                arrayOf(response.copy, key.discussion, response.incarnation, response.batch.cursor.toString()),
            ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        selectors.forEach { selector ->
            val current =
                rangeIn(database, response.copy, key.copy(selector = selector))
                    ?: run {
                        database.execSQL(
                            "DELETE FROM history_ranges WHERE copy=? AND discussion=? AND access='live' AND selector=?",
                            arrayOf(response.copy, key.discussion, selector),
                        )
                        return@forEach
                    }
            // The newer batch is merged onto the stored page's JSON, so the page gains the batch's
            // changes while keeping its own span.
            val canonical = response.batch.canonical(current.canonical, true).toString()
            val bytes = canonical.toByteArray().size.toLong()
            // A merged page above 32 MiB (33,554,432 bytes) is left as it was.
            if (bytes > 33_554_432L) return@forEach
            // The earlier of the two expiries wins, so merging never extends a page's lifetime.
            val expires = listOfNotNull(current.expiresAt, response.expiresAt).minOrNull()
            // Cursor, target and proof move to the response's values, and wall and elapsed
            // restart, so the page ages from this write.
            database.execSQL(
                """UPDATE history_ranges SET cursor=?,target=?,proof=?,wall=?,elapsed=?,bytes=?,payload=?,expires=?
                    WHERE copy=? AND discussion=? AND access='live' AND selector=?""",
                arrayOf(
                    response.batch.cursor,
                    response.historyHead,
                    response.authorizedAt,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime(),
                    bytes,
                    canonical,
                    expires,
                    response.copy,
                    key.discussion,
                    selector,
                ),
            )
        }
    }

    /**
     * Validates an incoming history response against the caller's expectation and stores it in one
     * transaction. It returns true once the rows are committed, and false on any rejection or when
     * the database is unavailable.
     */
    internal suspend fun commitRange(
        account: String,
        origin: String,
        lease: String,
        key: RangeKey,
        expected: Range?,
        response: ConversationHistoryResponse,
        canonical: JsonElement,
        generation: Long,
        replacingMessage: Boolean,
        notAfter: RangeKey?,
    ): Boolean =
        database(account, origin) { database ->
            val payload = canonical.toString()
            val length = payload.toByteArray().size
            // The UTF-8 payload must fit in 32 MiB. The response's discussion must match the key.
            // Live access must coincide with response.current.
            if (length > 33_554_432 ||
                (response.discussion ?: "") != key.discussion ||
                response.current != (key.access == ConversationOpenAccess.LIVE)
            ) {
                return@database false
            }
            database.beginTransaction()
            try {
                // Both the in-memory lease and the lease in meta must match. Returning from inside
                // try skips setTransactionSuccessful, so the transaction rolls back.
                if (leases[file(account, origin, ".history.sqlite").path] != lease) return@database false
                if (!owns(database, lease)) return@database false
                val selection = arrayOf(response.copy, key.discussion, key.access.wire, key.selector)
                val current =
                    database.rawQuery(
                        "SELECT cursor,incarnation FROM history_ranges WHERE copy=? AND discussion=? AND access=? AND selector=?",
                        selection,
                    ).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) to cursor.getString(1) else null
                    }
                // The expected range is stale unless the stored row still has the same copy,
                // cursor and incarnation. For example, expected cursor 10 and incarnation "a"
                // against a stored cursor of 12 counts as stale.
                val stale =
                    expected == null ||
                        expected.copy != response.copy ||
                        current != (expected.cursor to expected.incarnation)
                // An incremental batch only applies to the exact range the caller read. A snapshot
                // is allowed even when stale, as long as it does not rewind the stored cursor.
                if (!response.batch.snapshot && stale) return@database false
                // A cursor reset also needs a fresh expectation, so it cannot discard a range
                // written in the meantime.
                if (response.cursorReset && stale) return@database false
                // A snapshot never rewinds a stored range unless the cursor was reset.
                if (response.batch.snapshot && current != null && response.batch.cursor < current.first && !response.cursorReset) {
                    return@database false
                }
                // A live frame admitted before the latest denial of this copy, or for
                // a replaced incarnation, is not saved.
                if (response.current) {
                    // denyLiveRange raises this floor. A generation taken from admission() before
                    // a later denial is smaller than the floor, and the frame is rejected.
                    val generationFloor =
                        database.rawQuery(
                            "SELECT generation FROM history_denials WHERE copy=?",
                            arrayOf(response.copy),
                        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
                    if (generationFloor != null && generation < generationFloor) return@database false
                    if (database.rawQuery(
                            "SELECT 1 FROM history_replaced WHERE copy=? AND discussion=? AND incarnation=?",
                            arrayOf(response.copy, key.discussion, response.incarnation),
                        ).use { it.moveToFirst() }
                    ) {
                        return@database false
                    }
                }
                // A replaced message or a reset invalidates the older pages, so every row with a
                // non-empty selector for this copy, discussion and access is dropped.
                if (replacingMessage || response.cursorReset || response.snapshotReset) {
                    database.execSQL(
                        "DELETE FROM history_ranges WHERE copy=? AND discussion=? AND access=? AND selector<>''",
                        arrayOf(response.copy, key.discussion, key.access.wire),
                    )
                }
                // An incremental batch for the newest page first rewrites the older pages of its
                // incarnation through updateEarlierRanges.
                if (!response.batch.snapshot && key.selector.isEmpty()) {
                    updateEarlierRanges(database, key, response)
                    // An incremental batch behind the stored newest page only updates
                    // the older pages; the newer stored page is kept as it is.
                    if (current != null && response.batch.cursor < current.first) {
                        evictRanges(database, selection, notAfter)
                        database.setTransactionSuccessful()
                        return@database true
                    }
                }
                // Only one incarnation is kept per copy, discussion and access, so rows from any
                // other incarnation are deleted before the upsert.
                database.execSQL(
                    "DELETE FROM history_ranges WHERE copy=? AND discussion=? AND access=? AND incarnation<>?",
                    arrayOf(response.copy, key.discussion, key.access.wire, response.incarnation),
                )
                // The expected range's expiry carries over only within the same incarnation.
                val retainedExpiry = expected?.takeIf { it.incarnation == response.incarnation }?.expiresAt
                val expiresAt = listOfNotNull(retainedExpiry, response.expiresAt).minOrNull()
                // The upsert replaces every column of an existing row with the same key, so its
                // payload, cursor and proof come from this response.
                database.execSQL(
                    """INSERT INTO history_ranges(copy,discussion,access,selector,shared,space,incarnation,cursor,
                        target,proof,wall,elapsed,bytes,payload,expires) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    ON CONFLICT(copy,discussion,access,selector) DO UPDATE SET shared=excluded.shared,space=excluded.space,
                        incarnation=excluded.incarnation,cursor=excluded.cursor,target=excluded.target,proof=excluded.proof,
                        wall=excluded.wall,elapsed=excluded.elapsed,bytes=excluded.bytes,payload=excluded.payload,
                        expires=excluded.expires""",
                    arrayOf(
                        response.copy,
                        key.discussion,
                        key.access.wire,
                        key.selector,
                        response.shared,
                        response.space,
                        response.incarnation,
                        response.batch.cursor,
                        response.historyHead,
                        response.authorizedAt,
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime(),
                        length,
                        payload,
                        expiresAt,
                    ),
                )
                (listOfNotNull(key.target, response.copy, response.space, response.shared).distinct()).forEach { identity ->
                    database.execSQL(
                        """INSERT INTO history_aliases VALUES(?,?,?,?)
                    ON CONFLICT(target,access) DO UPDATE SET copy=excluded.copy,proof=excluded.proof
                    WHERE excluded.proof>=history_aliases.proof""",
                        arrayOf(identity.lowercase(), key.access.wire, response.copy, response.authorizedAt),
                    )
                }
                // Receipts are recorded for shared live conversations only, one per message with a
                // UUID id. INSERT OR IGNORE keeps the delivered flag on rows that already exist.
                if (response.current && response.shared != null) {
                    canonical.get("snapshot").get("messages").array.orEmpty().forEach { message ->
                        val id = message.get("id").string
                        if (id != null && ChatApi.isUuid(id)) {
                            database.execSQL(
                                "INSERT OR IGNORE INTO receipts(id,discussion,message) VALUES(?,?,?)",
                                arrayOf(response.copy, key.discussion, id),
                            )
                        }
                    }
                }
                // Eviction runs inside the same transaction, so the new range and any deletions
                // commit together.
                evictRanges(database, selection, notAfter)
                database.setTransactionSuccessful()
                true
            } finally {
                database.endTransaction()
            }
        } ?: false

    /// Keeps at most 64 ranges within the byte budget: the accepted range first,
    /// then the caller's target, then the most recently written.
    private fun evictRanges(
        database: SQLiteDatabase,
        accepted: Array<String>,
        notAfter: RangeKey?,
    ) {
        // notAfter's target, access and discussion feed the second ordering term, which resolves
        // the target to a copy through history_aliases.
        val exactTarget = notAfter?.target?.lowercase().orEmpty()
        val exactAccess = notAfter?.access?.wire.orEmpty()
        val exactDiscussion = notAfter?.discussion.orEmpty()
        val ranges =
            database.rawQuery(
                """SELECT copy,discussion,access,selector,bytes FROM history_ranges
            ORDER BY (copy=? AND discussion=? AND access=? AND selector=?) DESC,
                (copy=(SELECT copy FROM history_aliases WHERE target=? AND access=?) AND discussion=? AND access=?) DESC,
                wall DESC""",
                accepted + arrayOf(exactTarget, exactAccess, exactDiscussion, exactAccess),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            arrayOf(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                            ) to cursor.getLong(4),
                        )
                    }
                }
            }
        // Rows are kept in order while there are at most 64 and the running total stays within 32
        // MiB. A row that does not fit is deleted, but later smaller rows can still fit. For
        // example, sizes of 20, 15 and 5 MiB keep the first and third rows and delete the second.
        var bytes = 0L
        ranges.forEachIndexed { index, (key, rangeBytes) ->
            if (index < 64 && bytes + rangeBytes <= 33_554_432L) {
                bytes += rangeBytes
            } else {
                database.execSQL(
                    "DELETE FROM history_ranges WHERE copy=? AND discussion=? AND access=? AND selector=?",
                    key,
                )
            }
        }
        // Aliases whose copy and access no longer have any range are removed, so alias lookups do
        // not resolve to evicted copies.
        database.execSQL(
            "DELETE FROM history_aliases WHERE NOT EXISTS (SELECT 1 FROM history_ranges r WHERE r.copy=history_aliases.copy AND r.access=history_aliases.access)",
        )
    }

    /**
     * Raises the database-wide denial generation by one, for example from 3 to 4, records it as
     * this copy's floor, and drops every live range of the copy. Frames admitted under an older
     * generation are then refused by commitRange.
     */
    private fun denyLiveRange(
        database: SQLiteDatabase,
        copy: String,
    ) {
        val proven = denialGeneration(database) + 1
        database.execSQL("INSERT OR REPLACE INTO meta VALUES('history-denial',?)", arrayOf(proven.toString()))
        database.execSQL("INSERT OR REPLACE INTO history_denials VALUES(?,?)", arrayOf(copy, proven))
        database.execSQL("DELETE FROM history_ranges WHERE copy=? AND access='live'", arrayOf(copy))
    }

    /// Drops one live incarnation and remembers it as replaced so it is not saved again.
    internal suspend fun removeIncarnation(
        account: String,
        origin: String,
        lease: String,
        range: Range,
    ): Unit? =
        database(account, origin) { database ->
            if (!owns(database, lease) || range.access != ConversationOpenAccess.LIVE) return@database
            database.beginTransaction()
            try {
                val identity = arrayOf(range.copy, range.discussion, range.incarnation)
                // The incarnation is recorded first and its rows are then deleted, in one
                // transaction, so commitRange cannot store it again.
                database.execSQL("INSERT OR IGNORE INTO history_replaced VALUES(?,?,?)", identity)
                database.execSQL(
                    "DELETE FROM history_ranges WHERE copy=? AND discussion=? AND access='live' AND incarnation=?",
                    identity,
                )
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

    /// The current denial generation of a database owned by this lease.
    internal suspend fun admission(
        account: String,
        origin: String,
        lease: String,
    ): Long? =
        database(account, origin) { database ->
            val floor = denialGeneration(database)
            if (owns(database, lease)) floor else null
        }

    /**
     * A missing or non-numeric value counts as generation 0.
     */
    private fun denialGeneration(database: SQLiteDatabase): Long =
        database.rawQuery("SELECT payload FROM meta WHERE id='history-denial'", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).toLongOrNull() ?: 0 else 0
        }

    /// Durable feed position. A clean position written again within three seconds
    /// of the last write is not rewritten.
    internal suspend fun persistFeed(
        account: String,
        origin: String,
        lease: String,
        cursor: String,
        allowUnread: Boolean,
    ): Boolean {
        val file = file(account, origin, ".history.sqlite").path
        val now = SystemClock.elapsedRealtime()
        if (!allowUnread && ChangeFrame.isCursor(cursor) && leases[file] == lease) {
            val lastWrite = feedWrittenAt[file]
            if (lastWrite != null && now - lastWrite in 0L until 3000L) return true
        }
        val result =
            database(account, origin) { database ->
                if (!owns(database, lease) || !ChangeFrame.isCursor(cursor)) return@database false
                database.beginTransaction()
                try {
                    database.execSQL("INSERT OR REPLACE INTO meta VALUES('history-feed',?)", arrayOf(cursor))
                    // The position and its unread marker are written together.
                    if (allowUnread) {
                        database.execSQL("INSERT OR REPLACE INTO meta VALUES('history-feed-dirty',?)", arrayOf(cursor))
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                true
            } ?: false
        // The time is recorded only after a committed write, so a failed write does not start a
        // new throttle window.
        if (result) feedWrittenAt[file] = now
        post((result && feedWrittenAt[file] == now) || !result) {
            "a written position restarts the gap"
        }
        return result
    }

    /// Clears only the exact unread frame that the caller has acted for.
    internal suspend fun settleFeed(
        account: String,
        origin: String,
        lease: String,
        processedCursor: String?,
    ): Unit? {
        val processed = processedCursor ?: return Unit
        return database(account, origin) { database ->
            if (owns(database, lease)) {
                database.execSQL("DELETE FROM meta WHERE id='history-feed-dirty' AND payload=?", arrayOf(processed))
            }
        }
    }

    /// One read of the durable feed position and unread marker, both under the
    /// current lease and the directory mutex.
    internal suspend fun feedState(
        account: String,
        origin: String,
        lease: String,
    ): Pair<String?, String?>? =
        database(account, origin) { database ->
            if (!owns(database, lease)) return@database null
            val payloads =
                database.rawQuery(
                    "SELECT id,payload FROM meta WHERE id IN ('history-feed','history-feed-dirty')",
                    null,
                ).use { cursor ->
                    buildMap {
                        while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1))
                    }
                }
            payloads["history-feed"]?.takeIf { ChangeFrame.isCursor(it) } to payloads["history-feed-dirty"]
        }

    /// Saved live copies among the observed coordinates, or any saved live copies
    /// when none are given; at most 64.
    internal suspend fun savedCopies(
        account: String,
        origin: String,
        lease: String,
        observed: Set<String>?,
    ): List<String> =
        database(account, origin) { database ->
            pre(observed == null || (observed.size <= 200 && observed.all { ChatApi.isUuid(it) })) {
                "one bounded set of signed feed coordinates"
            }
            if (!owns(database, lease) || observed?.isEmpty() == true) return@database emptyList()
            val sql =
                if (observed == null) {
                    "SELECT DISTINCT copy FROM history_ranges WHERE access='live' LIMIT 64"
                } else {
                    // One placeholder per coordinate. The list appears twice in the SQL, once for
                    // copies and once for alias targets.
                    val keys = observed.joinToString(",") { "?" }
                    """SELECT DISTINCT r.copy FROM history_ranges r WHERE r.access='live'
                    AND (r.copy IN ($keys) OR EXISTS(SELECT 1 FROM history_aliases a
                        WHERE a.copy=r.copy AND a.access='live' AND a.target IN ($keys))) LIMIT 64"""
                }
            // The arguments repeat the set to fill both IN lists. For example, {a, b} binds as [a,
            // b, a, b].
            val arguments = observed?.let { (it.toList() + it).toTypedArray() }
            database.rawQuery(sql, arguments).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getString(0))
                }
            }
        }.orEmpty()

    /**
     * Replaces the saved directory reading in meta without any lease check.
     */
    internal suspend fun saveDirectory(
        reading: ChatSavedReading,
        account: String,
        origin: String,
    ): Unit? =
        database(account, origin) { database ->
            database.execSQL("INSERT OR REPLACE INTO meta VALUES('reading',?)", arrayOf(ChiefJson.format.encodeToString(ChatSavedReading.serializer(), reading)))
        }

    /**
     * Only updates memory. It makes a retired path openable again and records the lease;
     * beginHistory then writes the lease into the file.
     */
    public fun registerHistory(
        account: String,
        origin: String,
        lease: String,
    ) {
        retired.remove(file(account, origin, ".history.sqlite").path)
        leases[file(account, origin, ".history.sqlite").path] = lease
    }

    /**
     * The two-argument remove drops the entry only when it still maps to this lease, so a newer
     * registration survives.
     */
    public fun revokeHistory(
        account: String,
        origin: String,
        lease: String,
    ) {
        leases.remove(file(account, origin, ".history.sqlite").path, lease)
    }

    /** Ends this lease's claim on the history; false when another lease had already taken it. */
    public suspend fun finishHistory(
        account: String,
        origin: String,
        lease: String,
    ): Boolean {
        // Ownership is checked against the file before the in-memory lease is removed. The lease
        // stored in meta is left in place.
        val kept = database(account, origin) { database -> owns(database, lease) } ?: false
        revokeHistory(account, origin, lease)
        return kept
    }

    /**
     * The in-memory lease must already be this one. Writing it to meta then makes owns() true for
     * this lease and false for any earlier one.
     */
    public suspend fun beginHistory(
        account: String,
        origin: String,
        lease: String,
    ): Boolean =
        database(account, origin) { database ->
            if (leases[file(account, origin, ".history.sqlite").path] != lease) return@database false
            database.execSQL("INSERT OR REPLACE INTO meta VALUES('lease',?)", arrayOf(lease))
            true
        } ?: false

    /**
     * Merges one inventory page of at most 200 heads into targets, in one transaction. It returns
     * false when the lease is not held in memory and in the file, or when the database is
     * unavailable.
     */
    public suspend fun heads(
        account: String,
        origin: String,
        lease: String,
        accepted: List<ConversationHistoryHead>,
        osmFailClosed: Boolean = false,
    ): Boolean =
        database(account, origin) { database ->
            pre(accepted.size <= 200) { "one bounded inventory page" }
            database.beginTransaction()
            try {
                if (leases[file(account, origin, ".history.sqlite").path] != lease || !owns(database, lease)) return@database false
                accepted.forEach { head ->
                    val stored =
                        database.rawQuery(
                            "SELECT target,lease,head,current,activity,unread FROM targets WHERE id=?",
                            arrayOf(head.id),
                        ).use { cursor ->
                            if (cursor.moveToFirst()) {
                                StoredHead(
                                    cursor.getLong(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getInt(3) == 1,
                                    cursor.getString(4),
                                    cursor.getInt(5) == 1,
                                )
                            } else {
                                null
                            }
                        }
                    // True only when the offered head explicitly sets admitted to false; such a
                    // head always replaces the stored one.
                    val effective = head.wire.get("admitted").bool == false
                    // A stored head of this lease is kept when it is newer, or when it is
                    // not current and the offered head is current without admission.
                    val retain =
                        stored != null &&
                            stored.lease == lease &&
                            !effective &&
                            (
                                stored.target > head.target ||
                                    !stored.current && head.current && head.wire.get("admitted").bool != true ||
                                    (osmFailClosed && stored.target == head.target && !stored.current)
                            )
                    // A kept head also skips the shared-id cleanup and the denial below.
                    if (retain) return@forEach
                    val canonical = head.wire.toString()
                    if (stored == null || !stored.same(head, canonical, lease)) {
                        database.execSQL(
                            "INSERT OR REPLACE INTO targets VALUES(?,?,?,?,?,?,?)",
                            arrayOf(
                                head.id,
                                canonical,
                                head.target,
                                if (head.current) 1 else 0,
                                head.activity,
                                if (head.unread) 1 else 0,
                                lease,
                            ),
                        )
                    }
                    // When a head carries a shared id that differs from its own id, the row and
                    // receipts stored under the shared id are dropped.
                    val shared = head.sharedId?.takeUnless { it == head.id }
                    if (shared != null) {
                        database.execSQL("DELETE FROM targets WHERE id=?", arrayOf(shared))
                        database.execSQL("DELETE FROM receipts WHERE id=?", arrayOf(shared))
                    }
                    // A non-current head bumps the denial generation, drops the copy's live ranges
                    // and drops its receipts.
                    if (!head.current) {
                        denyLiveRange(database, head.id)
                        database.execSQL("DELETE FROM receipts WHERE id=?", arrayOf(head.id))
                    }
                }
                database.setTransactionSuccessful()
                true
            } finally {
                database.endTransaction()
            }
        } ?: false

    /**
     * Picks one copy whose head is current and leased to this lease and which still has
     * undelivered receipts. It returns up to 500 distinct message ids for that copy, or null when
     * there is none.
     */
    public suspend fun pendingReceipts(
        account: String,
        origin: String,
        lease: String,
    ): Pair<String, List<String>>? =
        database(account, origin) { database ->
            if (!owns(database, lease)) return@database null
            val copy =
                database.rawQuery(
                    "SELECT r.id FROM receipts r JOIN targets t ON t.id=r.id WHERE r.delivered=0 AND t.current=1 AND t.lease=? LIMIT 1",
                    arrayOf(lease),
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                } ?: return@database null
            val messages =
                database.rawQuery(
                    "SELECT DISTINCT message FROM receipts WHERE id=? AND delivered=0 LIMIT 500",
                    arrayOf(copy),
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) add(cursor.getString(0))
                    }
                }
            copy to messages
        }

    /**
     * Marks exactly the given messages of one copy as delivered, in one transaction and at most
     * 500 per call. Both the in-memory lease and the file lease must match, or nothing changes.
     */
    public suspend fun acknowledgeReceipts(
        account: String,
        origin: String,
        lease: String,
        copy: String,
        messages: List<String>,
    ): Unit? {
        pre(messages.size <= 500) { "one bounded exact delivery batch" }
        return database(account, origin) { database ->
            if (!owns(database, lease) || leases[file(account, origin, ".history.sqlite").path] != lease) return@database
            database.beginTransaction()
            try {
                messages.forEach { message ->
                    database.execSQL(
                        "UPDATE receipts SET delivered=1 WHERE id=? AND message=?",
                        arrayOf(copy, message),
                    )
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * True only when meta holds a lease row equal to the given lease; a missing row means no one
     * owns the database.
     */
    private fun owns(
        database: SQLiteDatabase,
        lease: String,
    ): Boolean =
        database.rawQuery("SELECT payload FROM meta WHERE id='lease'", null).use { cursor -> cursor.moveToFirst() && cursor.getString(0) == lease }

    /**
     * Deletes every file in the directory under the shared mutex, without any lease check and
     * without clearing the in-memory maps. It returns true when the directory ends up empty or
     * cannot be listed.
     */
    public suspend fun eraseAll(): Boolean =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                directory.listFiles()?.forEach { it.delete() }
                directory.listFiles()?.isEmpty() != false
            }
        }
}
