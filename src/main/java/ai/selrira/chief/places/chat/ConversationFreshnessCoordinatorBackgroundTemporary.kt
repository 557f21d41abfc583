/*
 * Declares a hook taking two strings, an optional page and an optional batch; its empty body reads
 * none of them.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationHistoryBatch
import ai.selrira.chief.client.places.ThreadPage

@Suppress("UNUSED_PARAMETER")
internal fun backgroundTemporary(first: String, second: String?, page: ThreadPage?, result: ConversationHistoryBatch?) {}
