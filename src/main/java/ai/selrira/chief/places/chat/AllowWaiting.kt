package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.places.DirectoryWaitingItem
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.theme.HeldAllows

/**
 * Answers a waiting item with [action] and clears this row's in-flight [mine] marker under [key].
 * An answer error becomes the notice while [connection] is still the current generation. A held
 * answer either goes out right away with an undo caption (when [mine] wants undo) or is held
 * under [key] until its effective time; when the hold settles, [item]'s card is marked as acted
 * on here. No held answer means there is nothing to undo.
 */
internal suspend fun ChatModel.allowWaiting(
    api: ChiefApi,
    action: WaitingAction,
    key: String,
    words: String,
    mine: ChatModel.Allowing,
    connection: Int,
    item: DirectoryWaitingItem,
) {
    var held: HeldAllow? = null
    var error: ChiefError? = null
    // Stays false only when answer throws something other than ChiefError, which the finally block
    // reports as unknown.
    var settled = false
    try {
        held = api.waiting.answer(action)
        settled = true
    } catch (e: ChiefError) {
        error = e
        settled = true
    } finally {
        // Identity check, so a newer in-flight marker under the same key is left in place.
        if (allowing[key] === mine) allowing = allowing - key
        // Any other failure leaves it unknown whether the answer went through.
        if (!settled) allowUnknown(key, words, mine, connection)
    }
    val current = generation == connection
    error?.let {
        if (current) setNotice(it.message)
        return
    }
    val undone: suspend (ChiefError?) -> Unit = { e ->
        if (generation == connection) {
            if (e != null) setNotice(e.message)
            followOnce(false)
        }
    }
    if (held == null) {
        // Nothing was held, so there is nothing to undo.
        if (mine.undoWanted) HeldAllows.unconfirmed(words, mine.account)
        if (current) actedHere(key, item.cardId)
        return
    }
    if (mine.undoWanted) {
        HeldAllows.send(words, { api.waiting.undo(held); null }, undone)
    } else if (current) {
        HeldAllows.hold(
            key = key,
            words = words,
            effectiveAtMs = held.effectiveAtMs,
            undo = { api.waiting.undo(held); null },
            undone = undone,
            settled = { if (generation == connection) actedHere(key, item.cardId) },
        )
    }
}
