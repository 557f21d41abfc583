/*
 * Keeps an offline SQLite replica of synced objects, one database file per account and origin, and
 * layers the device's pending mutations over it. Every public method goes through `database`,
 * which serializes access under one mutex, opens or creates the file, ensures the `meta`,
 * `objects` and `mutations` tables exist and runs the work; signed-out accounts, a missing folder
 * and SQLite errors all yield null, which callers turn into false, empty or null. `apply` writes
 * server deltas and then reapplies pending mutations on the models it touched. `recordMutation`,
 * `settleMutation` and `rollbackMutation` manage the mutation ledger. The `meta` table holds the
 * client id, the sync cookie and the memory_map LRU timestamps.
 */
package ai.selrira.chief.sync

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.places.SyncAnswer
import ai.selrira.chief.client.places.SyncChange
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatSavedHistory
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The replica: every synced object offline. */
class SyncStore(private val directory: File) {

    /** The device's place with the server: its id and the sync cookie. */
    data class Place(val client: String, val cookie: String?)

    /**
     * One lock per store instance, so no two calls share or interleave on a database connection;
     * each call opens and closes the file itself.
     */
    private val mutex = Mutex()

    /** Open the account's database (one per account per origin) and run work inside it. */
    private suspend fun <T> database(
        account: String,
        origin: String,
        work: (SQLiteDatabase) -> T,
    ): T? = withContext(Dispatchers.IO) {
        /**
         * Returning null from inside the lock becomes the whole call's result, so the public
         * wrappers read it as "nothing stored".
         */
        mutex.withLock {
            // Signed out stores nothing: the replica is the account's.
            if (!ChatSavedHistory.signedIn(account, origin)) return@withLock null
            // If the folder is missing and cannot be created, the call gives up with null rather
            // than letting SQLite fail.
            if (!directory.isDirectory && !directory.mkdirs()) return@withLock null
            try {
                // `use` closes the database after the work; the `CREATE TABLE IF NOT EXISTS`
                // statements run on every open and are idempotent.
                SQLiteDatabase.openOrCreateDatabase(file(account, origin), null).use { db ->
                    db.execSQL("CREATE TABLE IF NOT EXISTS meta(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS objects(model TEXT NOT NULL, id TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(model, id))",
                    )
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS mutations(id TEXT PRIMARY KEY, model TEXT NOT NULL, " +
                            "object_id TEXT NOT NULL, op TEXT NOT NULL, had_prior INTEGER NOT NULL, " +
                            "snapshot TEXT, patch TEXT, created_at INTEGER NOT NULL)",
                    )
                    // A SQLiteException thrown by the work itself is also caught below and turned
                    // into null.
                    work(db)
                }
            } catch (_: SQLiteException) {
                null
            }
        }
    }

    /** The client id (minted once) plus the current cookie. */
    suspend fun place(account: String, origin: String): Place? = database(account, origin) { db ->
        val rows = db.rawQuery("SELECT id, payload FROM meta WHERE id IN ('client','cookie')", null).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }
        // A stored id that fails the CLIENT pattern is treated as absent and replaced.
        var client = rows["client"]?.takeIf(CLIENT::matches)
        if (client == null) {
            // A dashless UUID is 32 hex characters, inside CLIENT's 8 to 64 range.
            client = UUID.randomUUID().toString().replace("-", "")
            // Persisting it means every later call returns the same id.
            db.execSQL("INSERT OR REPLACE INTO meta VALUES('client', ?)", arrayOf(client))
        }
        // A cookie that is empty or longer than 2000 characters is dropped.
        val cookie = rows["cookie"]?.takeIf { it.length in 1..2000 }
        val place = Place(client, cookie)
        check(ContractKind.POSTCONDITION, CLIENT.matches(place.client)) { "a client id" }
        place
    }

    /** Every synced row of a model, keyed by row id. */
    suspend fun objects(account: String, origin: String, model: String): Map<String, JsonObject> =
        database(account, origin) { db ->
            db.rawQuery("SELECT id, payload FROM objects WHERE model = ?", arrayOf(model)).use { cursor ->
                buildMap {
                    // Rows whose payload is invalid JSON or not a JSON object are skipped without
                    // error.
                    while (cursor.moveToNext()) {
                        val payload = try {
                            ChiefJson.format.parseToJsonElement(cursor.getString(1)) as? JsonObject
                        } catch (_: IllegalArgumentException) {
                            null
                        }
                        if (payload != null) put(cursor.getString(0), payload)
                    }
                }
            }
        } ?: emptyMap()

    /**
     * Apply a delta: reset wipes and replaces, a change object upserts, a
     * data-less change deletes, and the cookie commits last. The whole delta
     * lands in one transaction. memory_map scopes are LRU-tracked here: every
     * written scope is touched, scopes of spaces that are gone are dropped, and
     * the cache of space scopes is bounded. Pending mutations on the touched
     * models are applied again on top.
     */
    suspend fun apply(account: String, origin: String, answer: SyncAnswer): Boolean =
        database(account, origin) { db ->
            db.beginTransaction()
            try {
                // Models named by a reset or by any change; this set gates the memory_map
                // bookkeeping and the reapplication of pending mutations.
                val firstPage = (answer.reset + answer.changes.map(SyncChange::model)).toSet()
                // Resets run before the changes, so changes in the same answer repopulate the
                // wiped models.
                answer.reset.forEach { model -> db.execSQL("DELETE FROM objects WHERE model = ?", arrayOf(model)) }
                // Every memory_map scope written by this delta gets the same timestamp.
                val stamp = System.currentTimeMillis()
                // The LRU map is loaded only when memory_map or space rows change; otherwise it
                // stays null and every LRU step below is skipped.
                val memoryMap = if ("memory_map" in firstPage || "space" in firstPage) readMemoryLru(db).toMutableMap() else null
                for (change in answer.changes) {
                    val data = change.data
                    if (data == null) {
                        db.execSQL("DELETE FROM objects WHERE model = ? AND id = ?", arrayOf(change.model, change.id))
                        if (change.model == "memory_map") memoryMap?.remove(change.id)
                    } else {
                        db.execSQL("INSERT OR REPLACE INTO objects VALUES(?, ?, ?)", arrayOf(change.model, change.id, data.toString()))
                        if (change.model == "memory_map") memoryMap?.set(change.id, stamp)
                    }
                }
                // When spaces changed, memory_map scopes named `space:<id>` whose space row no
                // longer exists are removed. Example: spaces {a}, scopes {personal, space:a,
                // space:b} → only space:b is deleted.
                if ("space" in firstPage && memoryMap != null) {
                    val openSpaces = db.rawQuery("SELECT id FROM objects WHERE model = 'space'", null).use { cursor ->
                        buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
                    }
                    val closed = db.rawQuery("SELECT id FROM objects WHERE model = 'memory_map'", null).use { cursor ->
                        buildList {
                            while (cursor.moveToNext()) {
                                val scope = cursor.getString(0)
                                if (scope.startsWith("space:") && scope.removePrefix("space:") !in openSpaces) add(scope)
                            }
                        }
                    }
                    for (scope in closed) {
                        db.execSQL("DELETE FROM objects WHERE model = 'memory_map' AND id = ?", arrayOf(scope))
                        memoryMap.remove(scope)
                    }
                }
                // Eviction reads the space scopes after deletions, so closed spaces do not count
                // toward the bound.
                if (memoryMap != null) {
                    val spaceScopes = db.rawQuery(
                        "SELECT id FROM objects WHERE model = 'memory_map' AND id LIKE 'space:%'",
                        null,
                    ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
                    // At most 8 space maps stay cached.
                    for (scope in evictSpaceScopes(spaceScopes, memoryMap, 8)) {
                        db.execSQL("DELETE FROM objects WHERE model = 'memory_map' AND id = ?", arrayOf(scope))
                        memoryMap.remove(scope)
                    }
                    // The LRU blob is rewritten in the same transaction, so it commits or rolls
                    // back together with the objects.
                    writeMemoryLru(db, memoryMap)
                }
                // Delta changes replace stored objects wholesale — re-overlay
                // any mutation still waiting on its push.
                for (pending in readMutations(db).filter { it.model in firstPage }) applyMutationInTx(db, pending)
                // The cookie is written last. If any earlier step throws, `endTransaction` rolls
                // back without success and the stored cookie keeps its old value.
                db.execSQL("INSERT OR REPLACE INTO meta VALUES('cookie', ?)", arrayOf(answer.cookie))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // True is reached only after the transaction ends normally.
            true
        } ?: false

    /** Mark a memory_map scope as just used. */
    suspend fun touchMemoryScope(account: String, origin: String, scope: String): Unit? {
        // The scope is checked before any database work.
        pre(SyncAnswer.MEMORY_SCOPE.matches(scope)) { "a valid memory_map scope" }
        return database(account, origin) { db ->
            val memoryMap = readMemoryLru(db).toMutableMap().apply { put(scope, System.currentTimeMillis()) }
            writeMemoryLru(db, memoryMap)
        }
    }

    /**
     * Save a mutation: record it together with a snapshot of the stored
     * object and apply it optimistically, in one transaction.
     */
    suspend fun recordMutation(
        account: String,
        origin: String,
        id: String,
        model: String,
        objectId: String,
        op: SyncMutationOp,
        patch: JsonObject?,
    ): Boolean {
        // Id and object id length bounds match the ones `readMutations` enforces, and read-only
        // models cannot be mutated.
        pre(
            id.isNotEmpty() && id.length <= 120 &&
                model in SyncAnswer.MODELS && model !in SyncAnswer.READ_ONLY_MODELS &&
                objectId.isNotEmpty() && objectId.length <= 200,
        ) { "a valid mutable sync target" }
        // A PATCH must carry fields; `applyMutationInTx` relies on this.
        pre(op != SyncMutationOp.PATCH || patch != null) { "a patch mutation carries patch fields" }
        return database(account, origin) { db ->
            db.beginTransaction()
            try {
                // The snapshot is read before the mutation applies, so it holds the stored object
                // as it was. Null means either no row or an unparseable payload, and both are
                // recorded as having no prior object.
                val snapshot = readObject(db, model, objectId)
                val mutation = SyncMutationRecord(id, model, objectId, op, snapshot != null, snapshot, patch, System.currentTimeMillis())
                // INSERT OR REPLACE means recording an existing id again replaces that row,
                // snapshot included.
                db.execSQL(
                    "INSERT OR REPLACE INTO mutations(id, model, object_id, op, had_prior, snapshot, patch, created_at) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(mutation.id, mutation.model, mutation.objectId, mutation.op.wire,
                        if (mutation.hadPrior) 1 else 0, mutation.snapshot?.toString(), mutation.patch?.toString(), mutation.createdAt),
                )
                // Applied inside the same transaction, so the ledger row and the optimistic change
                // land together or not at all.
                applyMutationInTx(db, mutation)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        } ?: false
    }

    /** Confirm a mutation: drop it from the ledger. */
    suspend fun settleMutation(account: String, origin: String, id: String): Boolean {
        // Settling only removes the ledger row; the stored object keeps the optimistic state.
        pre(id.isNotEmpty() && id.length <= 120) { "a mutation id" }
        return database(account, origin) { db ->
            db.execSQL("DELETE FROM mutations WHERE id = ?", arrayOf(id))
            true
        } ?: false
    }

    /**
     * Roll back a mutation: drop it and rebuild its object from its snapshot
     * and the ledger's remaining mutations. Returns the affected model, or
     * null when the mutation is unknown.
     */
    suspend fun rollbackMutation(account: String, origin: String, id: String): String? {
        pre(id.isNotEmpty() && id.length <= 120) { "a mutation id" }
        return database(account, origin) { db ->
            db.beginTransaction()
            try {
                val mutations = readMutations(db)
                // An unknown id returns null from inside the try; the finally block ends the
                // transaction without success, and nothing has been written yet.
                val mutation = mutations.firstOrNull { it.id == id } ?: return@database null
                // The rebuild uses the ledger's other mutations, so later mutations are preserved
                // when an earlier one is rolled back.
                val remaining = mutations.filter { it.id != id }
                db.execSQL("DELETE FROM mutations WHERE id = ?", arrayOf(id))
                val rebuilt = SyncMutationReconciler.rollbackObject(mutation, remaining)
                // A null rebuild means the object should not exist, so its row is deleted.
                if (rebuilt == null) {
                    db.execSQL("DELETE FROM objects WHERE model = ? AND id = ?", arrayOf(mutation.model, mutation.objectId))
                } else {
                    db.execSQL("INSERT OR REPLACE INTO objects VALUES(?, ?, ?)", arrayOf(mutation.model, mutation.objectId, rebuilt.toString()))
                }
                db.setTransactionSuccessful()
                // The model is returned only after a successful commit path.
                mutation.model
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns null both when the row is missing and when its payload is not a parseable JSON
     * object.
     */
    private fun readObject(db: SQLiteDatabase, model: String, objectId: String): JsonObject? =
        db.rawQuery("SELECT payload FROM objects WHERE model = ? AND id = ?", arrayOf(model, objectId)).use { cursor ->
            if (cursor.moveToFirst()) {
                try {
                    ChiefJson.format.parseToJsonElement(cursor.getString(0)) as? JsonObject
                } catch (_: IllegalArgumentException) {
                    null
                }
            } else {
                null
            }
        }

    /**
     * Ascending created_at gives replay order. Rows with equal timestamps replay in insertion
     * order.
     */
    private fun readMutations(db: SQLiteDatabase): List<SyncMutationRecord> =
        db.rawQuery(
            "SELECT id, model, object_id, op, had_prior, snapshot, patch, created_at FROM mutations ORDER BY created_at ASC, rowid ASC",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Rows with a missing id, unknown model, out-of-range object id or unknown op
                    // are skipped rather than failing the read.
                    val id = cursor.getString(0) ?: continue
                    val model = cursor.getString(1)?.takeIf { it in SyncAnswer.MODELS } ?: continue
                    val objectId = cursor.getString(2)?.takeIf { it.length in 1..200 } ?: continue
                    val op = SyncMutationOp.of(cursor.getString(3)) ?: continue
                    // had_prior is stored as an integer, and any nonzero value counts as true.
                    val hadPrior = cursor.getInt(4) != 0
                    val snapshot = cursor.getString(5)?.parseObj()
                    val patch = cursor.getString(6)?.parseObj()
                    val createdAt = cursor.getLong(7)
                    if (hadPrior && snapshot == null) continue // an incomplete row is skipped
                    // A PATCH without parseable fields is skipped, which keeps the `patch!!` in
                    // `applyMutationInTx` from failing on ledger rows.
                    if (op == SyncMutationOp.PATCH && patch == null) continue
                    add(SyncMutationRecord(id, model, objectId, op, hadPrior, snapshot, patch, createdAt))
                }
            }
        }

    /**
     * Invalid JSON and non-object JSON both become null.
     */
    private fun String.parseObj(): JsonObject? =
        try {
            ChiefJson.format.parseToJsonElement(this) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }

    /**
     * Writes one mutation's effect onto the objects table; callers must already be inside a
     * transaction.
     */
    private fun applyMutationInTx(db: SQLiteDatabase, mutation: SyncMutationRecord) {
        when (mutation.op) {
            SyncMutationOp.DELETE -> db.execSQL("DELETE FROM objects WHERE model = ? AND id = ?", arrayOf(mutation.model, mutation.objectId))
            SyncMutationOp.PATCH -> {
                val current = readObject(db, mutation.model, mutation.objectId)
                // `current` may be null when the object is absent, and `merge` receives that null.
                // The patch is non-null because of `recordMutation`'s precondition and
                // `readMutations`' filter.
                val merged = SyncMutationReconciler.merge(current, mutation.patch!!)
                db.execSQL("INSERT OR REPLACE INTO objects VALUES(?, ?, ?)", arrayOf(mutation.model, mutation.objectId, merged.toString()))
            }
        }
    }

    /** Scope → last-touched epoch milliseconds; corrupt bookkeeping self-heals to empty. */
    private fun readMemoryLru(db: SQLiteDatabase): Map<String, Long> =
        db.rawQuery("SELECT payload FROM meta WHERE id = 'memory_map_lru'", null).use { cursor ->
            val parsed = if (cursor.moveToFirst()) cursor.getString(0).parseObj() else null
            // Entries with an invalid scope or a value that is not a whole number are dropped, so
            // a damaged blob shrinks instead of failing.
            buildMap {
                parsed?.forEach { (scope, value) ->
                    val millis = (value as? JsonPrimitive)?.longOrNull
                    if (SyncAnswer.MEMORY_SCOPE.matches(scope) && millis != null) put(scope, millis)
                }
            }
        }

    /**
     * The whole map is rewritten as one JSON object, so scopes left out of `memoryMap` are removed
     * from the bookkeeping.
     */
    private fun writeMemoryLru(db: SQLiteDatabase, memoryMap: Map<String, Long>) {
        db.execSQL(
            "INSERT OR REPLACE INTO meta VALUES('memory_map_lru', ?)",
            arrayOf(JsonObject(memoryMap.mapValues { JsonPrimitive(it.value) }).toString()),
        )
    }

    /**
     * The file name is the hex SHA-256 of the lowercased account, a newline and the origin. The
     * account is therefore case-insensitive, the origin case-sensitive, and the name is always 64
     * hex characters plus `.sync.sqlite`.
     */
    private fun file(account: String, origin: String): File {
        pre(account.isNotEmpty() && origin.isNotEmpty()) { "an account on a server" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${account.lowercase()}\n$origin".toByteArray(Charsets.UTF_8))
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(directory, "$name.sync.sqlite").also { file ->
            post(file.parentFile == directory) { "a file in the folder" }
        }
    }

    companion object {
        /**
         * Client ids must be 8 to 64 letters, digits, underscores or hyphens.
         */
        private val CLIENT = Regex("^[A-Za-z0-9_-]{8,64}$")

        /**
         * Returns the space scopes to evict so that only the `max` most recently touched remain.
         * Scopes with no timestamp count as 0, and ties go to the alphabetically earlier name.
         * Example: max 2, space:a=5, space:b=9, space:c unstamped → order b, a, c → evicts
         * {space:c}.
         */
        fun evictSpaceScopes(
            spaceKeys: Set<String>,
            touched: Map<String, Long>,
            max: Int,
        ): Set<String> {
            pre(max >= 1) { "a positive space map cache bound" }
            // Keys without the `space:` prefix are ignored, so non-space scopes are never evicted.
            val cached = spaceKeys.filter { it.startsWith("space:") }
            // At or under the bound, nothing is evicted.
            if (cached.size <= max) return emptySet()
            val evicted = cached
                .sortedWith(compareByDescending<String> { touched[it] ?: 0L }.thenBy { it })
                .drop(max)
                .toSet()
            // After eviction exactly `max` space scopes remain, and `personal` is never among
            // those evicted.
            val protectedScopes = "personal" !in evicted && cached.size - evicted.size == max
            post(protectedScopes) { "exact LRU eviction of space maps only" }
            return evicted
        }
    }
}
