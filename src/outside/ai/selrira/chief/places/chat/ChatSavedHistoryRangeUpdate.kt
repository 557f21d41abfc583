/*
 * Bundles all the inputs of one saved-history range update so the update can run later as a plain
 * function of SQLiteDatabase.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationHistoryResponse

import android.database.sqlite.SQLiteDatabase

import kotlinx.serialization.json.JsonElement

// Database step that hands its captured values and the open database to ChatSavedHistory.
class ChatSavedHistoryRangeUpdate(
    val response: ConversationHistoryResponse,
    val element: JsonElement,
    val key: ChatSavedHistory.RangeKey,
    val history: ChatSavedHistory,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val range: ChatSavedHistory.Range,
    val number: Long,
    val flag: Boolean,
    val nextKey: ChatSavedHistory.RangeKey,
) : (SQLiteDatabase) -> Any? {
    /**
     * The call is positional: it passes all eleven fields in constructor order, then db, and
     * returns the result unchanged.
     */
    override fun invoke(db: SQLiteDatabase): Any? =
        ChatSavedHistory.`applyRangeUpdate$lambda$0`(
            response,
            element,
            key,
            history,
            firstText,
            secondText,
            thirdText,
            range,
            number,
            flag,
            nextKey,
            db,
        )
}
