package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One item on a space's work board, as `chief_board_list` and `chief_board_show` answer it.
 *
 * [state] is the board's word: `open`, `held`, `asking`, `needs_person` or `done`.
 */
class BoardItem(
    val id: String,
    val number: Int,
    val title: String,
    val state: String,
    /** What taking it needs (see [BoardWords.NEEDS]); empty when nothing. */
    val needs: String,
    /** The person it needs has been asked. */
    val asked: Boolean,
    /** What blocks it, in words. */
    val blocker: String?,
    /** It is held or waits in your hands. */
    val inYourHands: Boolean,
    val takeable: Boolean,
    val ready: Boolean,
    /** Who it waits on, in words. */
    val waitsOn: String?,
    val waitsOnYou: Boolean,
    val holderAgentName: String?,
    /** The run holding it, when a run does. */
    val holderRun: String?,
    /** `idle` when its holder has gone quiet. */
    val idleState: String?,
    private val idleSince: Instant?,
    /** Its one line under the title. */
    val line: String?,
    val rowFace: BoardFace,
    /** The lowercased id of the item it rolls into. */
    val parentItem: String?,
    private val stream: String?,
) {
    /** The stream it leads, said on a top-level row only. */
    fun streamLead(nested: Boolean): String? = stream.takeIf { !nested }

    /** How long its holder has been quiet, or null while it is working. */
    fun idleWords(now: Instant): String? {
        val since = idleSince ?: return null
        val minutes = Duration.between(since, now).toMinutes().coerceAtLeast(0)
        return when {
            minutes < 1 -> "quiet just now"
            minutes < 60 -> "quiet for $minutes min"
            else -> "quiet for ${minutes / 60} h"
        }
    }

    companion object {
        fun of(value: JsonElement): BoardItem? {
            val id = ChatJson.text(value["id"]) ?: return null
            val title = ChatJson.text(value["title"]) ?: return null
            val state = ChatJson.text(value["state"]) ?: return null
            val face = value["face"]
            return BoardItem(
                id = id,
                number = ChatJson.int(value["number"]) ?: 0,
                title = title,
                state = state,
                needs = ChatJson.text(value["needs"]) ?: "",
                asked = value["asked"].bool == true,
                blocker = ChatJson.text(value["blocker"]),
                inYourHands = value["inYourHands"].bool == true,
                takeable = value["takeable"].bool == true,
                ready = value["ready"].bool == true,
                waitsOn = ChatJson.text(value["waitsOn"]),
                waitsOnYou = value["waitsOnYou"].bool == true,
                holderAgentName = ChatJson.text(value["holder"]["agentName"]),
                holderRun = ChatJson.text(value["holder"]["runId"]),
                idleState = ChatJson.text(value["idle"]["state"]),
                idleSince = ChatJson.date(value["idle"]["since"]),
                line = ChatJson.text(value["line"]),
                rowFace = BoardFace(
                    ChatJson.text(face["userId"]),
                    ChatJson.text(face["name"]) ?: "Someone",
                    face["you"].bool == true,
                    ChatJson.text(face["kind"])?.takeIf { it in BoardFace.KINDS },
                    ai.selrira.chief.client.Picture.of(face["picture"]),
                ),
                parentItem = ChatJson.text(value["parentItem"])?.lowercase(),
                stream = ChatJson.text(value["stream"]),
            )
        }
    }
}
