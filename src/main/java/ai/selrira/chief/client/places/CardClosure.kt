/*
 * Builds how a card was settled from one JSON value: event, actor and time come from a nested
 * board state, and the answer and Chief's clearing come from the top level. Over-long text is
 * dropped rather than cut, and a value with nothing usable yields null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import java.time.Instant
import kotlinx.serialization.json.JsonElement

data class CardClosure(
    val event: String?,
    val actor: String?,
    val at: Instant?,
    val answer: String?,
    /** What Chief said when it cleared the card, if it did. */
    val cleared: CardCleared?,
) {
    companion object {
        fun of(value: JsonElement): CardClosure? {
            val board = get(value, "boardState")
            // The camelCase key wins only when it holds an object; otherwise the snake_case key is
            // read.
            val state = if (board.obj != null) board else get(value, "board_state")
            val event = ChatJson.text(get(state, "event"))?.takeIf { it.length <= 40 }
            val actor = ChatJson.text(get(state, "actor"))?.takeIf { it.length <= 200 }
            val at = ChatJson.date(get(state, "at"))
                ?: ChatJson.date(get(value, "settledAt"))
                ?: ChatJson.date(get(value, "settled_at"))
            val answer = ChatJson.text(get(value, "answer"))?.takeIf { it.length <= 8_000 }
            val cleared =
                CardCleared.of(get(value, "clearedByChief")?.takeIf { it.obj != null }
                    ?: get(value, "cleared_by_chief"))
            // Any one surviving field is enough to build a closure.
            if (event == null && actor == null && at == null && answer == null && cleared == null) {
                return null
            }
            return CardClosure(event, actor, at, answer, cleared)
        }
    }
}
