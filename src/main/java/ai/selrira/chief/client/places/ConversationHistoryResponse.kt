/*
 * Decodes one server history response into a ConversationHistoryResponse and rejects any response
 * whose scope, cursor, times or mode disagree with what the caller asked for. `of` first checks
 * schema and identity fields against the account, target, window and access. It then checks cursor
 * continuity against the requested cursor and incarnation, and the ordering of the timestamps.
 * Snapshot and facts modes build a ConversationOpen and restamp its history snapshot with this
 * response's scope; other modes pass the raw object on with its mode set to "changes". historyTime
 * and historyCursor are the parsers these checks share, and every rejection throws
 * ChiefError.unreadable.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import java.time.Instant
import java.time.format.DateTimeParseException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One decoded history response: either a changed history batch or
 * a first-open snapshot.
 */
data class ConversationHistoryResponse(
    val copy: String,
    val shared: String?,
    val space: String?,
    val discussion: String?,
    val current: Boolean,
    val incarnation: String,
    /**
     * Authorization time in epoch milliseconds.
     */
    val authorizedAt: Long,
    /**
     * When historical authorization expires, if the server sent an expiry.
     */
    val expiresAt: Long?,
    /**
     * History cursor reported by the server at authorization.
     */
    val historyHead: Long,
    val pending: Boolean,
    val cursorReset: Boolean,
    val snapshotReset: Boolean,
    val receivedBytes: Int,
    val batch: ConversationHistoryBatch,
    val opened: ConversationOpen?,
    val waypoint: String? = null,
) {
    companion object {
        /**
         * A null requestedCursor means a first open, which accepts only snapshot or facts mode; a
         * non-null one makes the response prove it continues the same conversation, incarnation
         * and space. The facts flag must equal mode == "facts" in both directions.
         */
        fun of(
            value: JsonElement,
            account: String,
            target: String,
            window: String?,
            access: ConversationOpenAccess,
            snapshotLimit: Int,
            requestedCursor: Long?,
            expectedIncarnation: String?,
            facts: Boolean = false,
            expectedSpace: String? = null,
            receivedBytes: Int = 0,
        ): ConversationHistoryResponse {
            // The id is lowercased before the UUID test, so the later comparisons with
            // target.lowercase() and the snapshot's id compare like with like.
            val conversation = value["conversation_id"].string
                ?.lowercase()?.takeIf(ChatApi::isUuid)
            val shared = value["shared_id"].string?.lowercase()
            val space = value["space_id"].string
            // Both sides of the window check at the validation go through mainWindow, so they are
            // compared in the same normalised form.
            val discussion = ConversationOpen.mainWindow(value["discussion_id"].string)
            // A blank incarnation, or one longer than 512 characters, becomes null and is rejected
            // below.
            val incarnation = value["incarnation"].string?.takeIf {
                it.isNotBlank() && it.length <= 512
            }
            val current = value["current"].bool
            val mode = value["mode"].string
            val scopeAccount = value["account_id"].string?.takeIf(String::isNotBlank)
            val conversationAccount = value["viewer_id"].string?.takeIf(ChatApi::isUuid)
            val headCursor = historyCursor(value["history_cursor"])
            val cursor = historyCursor(value["cursor"])
            val historyTime = historyTime(value["authorized_at"].string)
            val departureTime = historyTime(value["departure_at"].string)
            val expiresRaw = value["expires_at"].string
            val expiresTime = historyTime(expiresRaw)
            // cursorReset needs reset_reason to be exactly "cursor_ahead", while snapshotReset
            // accepts any reset_reason, so cursorReset always implies snapshotReset.
            val cursorReset = requestedCursor != null && mode == "snapshot" &&
                value["reset_reason"].string == "cursor_ahead"
            val snapshotReset = requestedCursor != null && mode == "snapshot" &&
                value["reset_reason"].string != null
            val requestedTarget = value["requested_target"].string
            // current is a nullable Boolean, so an absent "current" fails for every access: for
            // LIVE, null != true; for other modes, null != false. The account matches if either
            // viewer_id or account_id equals it, ignoring case. A space must be supported, must
            // not be a UUID and must not be "default".
            if (value["schema_version"].int != 1 ||
                value["projection"].string != "history-v1" ||
                value["rows"].string != "thread" ||
                conversation == null || scopeAccount == null ||
                conversationAccount == null ||
                (!conversationAccount.equals(account, ignoreCase = true) &&
                    !scopeAccount.equals(account, ignoreCase = true)) ||
                (shared != null && !ChatApi.isUuid(shared)) ||
                (space != null &&
                    (!ConversationOpen.supportsTarget(space) || ChatApi.isUuid(space) ||
                        space == "default")) ||
                !requestedTarget.equals(target, ignoreCase = true) ||
                discussion != ConversationOpen.mainWindow(window) ||
                historyTime == null ||
                incarnation == null ||
                current != (access == ConversationOpenAccess.LIVE) ||
                value["access"].string != access.wire ||
                headCursor == null ||
                cursor == null ||
                mode !in setOf("snapshot", "changes", "unchanged", "facts") ||
                facts != (mode == "facts")
            ) throw ChiefError.unreadable("conversation history scope")
            // The cursor may move backward only when the server reports a cursor_ahead reset. For
            // example, requesting 40 and receiving cursor 35 passes only with cursorReset; without
            // it, the response is rejected.
            if (requestedCursor != null &&
                (
                    conversation != target.lowercase() ||
                        incarnation != expectedIncarnation ||
                        cursor < requestedCursor && !cursorReset
                    )
            ) {
                throw ChiefError.unreadable("conversation history scope")
            }
            // This is a nullable equals, so a response with no space passes only when
            // expectedSpace is null too.
            if (requestedCursor != null &&
                !space.equals(expectedSpace, ignoreCase = true)
            ) {
                throw ChiefError.unreadable("conversation history scope")
            }
            // A retained view needs a departure time no later than authorization.
            if (access == ConversationOpenAccess.RETAINED &&
                (departureTime == null || departureTime > historyTime)
            ) {
                throw ChiefError.unreadable("conversation history scope")
            }
            // An expiry, when present, must parse and lie after authorization.
            if (expiresRaw != null &&
                (expiresTime == null || expiresTime <= historyTime)
            ) {
                throw ChiefError.unreadable("conversation history scope")
            }
            // Without a cursor, the caller has nothing to apply changes to, so only a snapshot or
            // facts response is readable.
            if (requestedCursor == null && mode != "snapshot" && !facts) {
                throw ChiefError.unreadable("conversation history scope")
            }
            // The events array must be present in every mode; this is why the checkNotNull calls
            // further down cannot fail.
            value["events"].array ?: throw ChiefError.unreadable("conversation history scope")
            // Facts mode also produces a ConversationOpen, but it must carry no messages and no
            // before or after window.
            val open = if (mode == "snapshot" || facts) {
                val snapshot = value["snapshot"]
                    ?: throw ChiefError.unreadable("conversation history snapshot")
                ConversationOpen.of(snapshot, conversation, window, snapshotLimit, access).also {
                    // The snapshot must match this response's scope and cursor.
                    if (it.conversationId.lowercase() != conversation ||
                        it.journalCursor != cursor ||
                        it.sharedId?.lowercase() != shared ||
                        !it.spaceId.equals(space, ignoreCase = true) ||
                        facts && (
                            it.page.messages.isNotEmpty() || it.page.before != null ||
                                it.after != null
                            )
                    ) {
                        throw ChiefError.unreadable("conversation history snapshot scope")
                    }
                }
            } else {
                null
            }
            // An exact UUID selector must name this conversation or its shared id.
            if (ChatApi.isUuid(target) &&
                !conversation.equals(target, ignoreCase = true) &&
                !shared.equals(target, ignoreCase = true)
            ) throw ChiefError.unreadable("conversation history destination")
            // Coverage must be explicit; a missing value is not false.
            val hasMore = value["has_more"].bool
                ?: throw ChiefError.unreadable("conversation history coverage")
            // An "unchanged" response claims no progress, so it may carry no events and may not
            // report more to fetch.
            if (mode == "unchanged" && (
                    hasMore ||
                        value["events"].array.let {
                            checkNotNull(it).isNotEmpty()
                        })
            ) {
                throw ChiefError.unreadable("conversation history progress")
            }
            // A snapshot replaces the history outright, so it cannot also carry events or promise
            // further pages.
            if (open != null && (
                    hasMore ||
                        value["events"].array.let {
                            checkNotNull(it).isNotEmpty()
                        })
            ) {
                throw ChiefError.unreadable("conversation history progress")
            }
            // In the snapshot branch, the keys added after `+` override the same keys in
            // historySnapshot, so the stamped scope always wins over values from the snapshot
            // itself.
            val batch = ConversationHistoryBatch(
                if (open != null) {
                    checkNotNull(value["snapshot"])
                    val historySnapshot = open.historySnapshot.obj.orEmpty()
                    val snapshotWindow = open.historySnapshot["snapshot"].obj.orEmpty()
                    JsonObject(
                        historySnapshot + buildMap {
                            put(
                                "snapshot",
                                JsonObject(
                                    snapshotWindow + buildMap {
                                        // has_newer is derived from the decoded open, while the
                                        // raw after marker is copied from the response's
                                        // snapshot.window, or set to JsonNull when absent.
                                        put("has_newer", JsonPrimitive(open.after != null))
                                        put(
                                            "after",
                                            value["snapshot"]?.get("window")?.get("after")
                                                ?: JsonNull,
                                        )
                                    },
                                ),
                            )
                            // This equals the validated "current" field, because the scope check
                            // required current to match LIVE access.
                            put("current", JsonPrimitive(access == ConversationOpenAccess.LIVE))
                            // The snapshot is stamped with this response's scope.
                            put("conversation_id", JsonPrimitive(conversation))
                            put("incarnation", JsonPrimitive(incarnation))
                            put("space_id", space?.let(::JsonPrimitive) ?: JsonNull)
                            // An absent or non-boolean "pending" is read as false here and in the
                            // returned field.
                            put("pending", JsonPrimitive(value["pending"].bool == true))
                            put("cursor_reset", JsonPrimitive(cursorReset))
                        },
                    )
                } else {
                    // Both "changes" and "unchanged" responses reach this branch, and both are
                    // handed on with mode "changes".
                    JsonObject(
                        value.obj.orEmpty() + ("mode" to JsonPrimitive("changes")),
                    )
                },
            )
            // current is known to be non-null at this point, so current == true just unwraps it.
            return ConversationHistoryResponse(
                copy = conversation,
                shared = shared,
                space = space,
                discussion = discussion,
                current = current == true,
                incarnation = incarnation,
                authorizedAt = historyTime,
                expiresAt = expiresTime,
                historyHead = headCursor,
                pending = value["pending"].bool == true,
                cursorReset = cursorReset,
                snapshotReset = snapshotReset,
                receivedBytes = receivedBytes,
                batch = batch,
                opened = open,
            )
        }

        /**
         * A null input becomes an empty string, which fails to parse and yields null. Only
         * instants after the epoch are kept: 1970-01-01T00:00:00Z gives 0 and is treated as
         * missing.
         */
        fun historyTime(raw: String?): Long? = try {
            Instant.parse(raw.orEmpty()).toEpochMilli().takeIf { it > 0 }
        } catch (_: DateTimeParseException) {
            null
        } catch (_: ArithmeticException) {
            null
        }

        /** Numeric JSON or decimal string; nonnegative and below 2^53. */
        fun historyCursor(value: JsonElement?): Long? =
            (value.string ?: value?.toString())?.toLongOrNull()?.takeIf {
                // The upper bound is 2^53 − 1, the largest integer a double holds exactly;
                // 9007199254740992 is rejected, and so is any negative cursor.
                it in 0..9_007_199_254_740_991L
            }
    }
}
