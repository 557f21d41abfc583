package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What the server HELD instead of doing, carrying the undo that reverses it. The undo is a call to one
 * of Chief's own tools, and exactly one comes with the receipt, because the server chose it.
 */
data class HeldAllow(val effectiveAt: Instant, val undoTool: String, val undoInput: JsonObject) {
    init {
        // The name the undo will call is one of Chief's own, even though the server wrote it.
        pre(TOOL.matches(undoTool)) { "the undo is one of Chief's tools" }
    }

    /** Epoch ms of [effectiveAt]. */
    val effectiveAtMs: Long get() = effectiveAt.toEpochMilli()

    /**
     * Reverses the hold: the callee is the server's named tool and the argument its recorded input, so
     * the only thing this can do is the one thing the server offered.
     */
    suspend fun undo(client: ToolClient) {
        // Whatever the call returns is ignored.
        client.call(undoTool, undoInput)
    }

    companion object {
        /**
         * "chief_" followed by 1 to 80 lowercase letters or underscores. `chief_card_act` matches.
         * `chief_` and `chief_Card` do not.
         */
        val TOOL = Regex("^chief_[a-z_]{1,80}$")

        /** Null unless the server HELD: `status: "held"` with `effectiveAt` and `undo`. */
        fun of(result: JsonElement?): HeldAllow? {
            // A missing status, or any status but "held", yields null.
            if (result["status"].string != "held") return null
            return receipt(result)
        }

        /**
         * The receipt alone, where the caller has already read `status` itself, so there is one reader
         * of the shape.
         */
        internal fun receipt(result: JsonElement?): HeldAllow? {
            // The instant comes from the server (`effectiveAt`), bounded before it is parsed.
            val at = result["effectiveAt"].string?.takeIf { it.length <= 64 }
                ?.let { ChiefTime.date(it) } ?: return null
            val undo = result["undo"]
            // The undo tool is the name a later call goes by, so it is checked here, where a wrong answer
            // is simply no receipt.
            val tool = undo["tool"].string?.takeIf { TOOL.matches(it) } ?: return null
            // An undo input that is an array or a primitive gives no receipt.
            val input = undo["input"] as? JsonObject ?: return null
            return HeldAllow(at, tool, input)
        }
    }
}
