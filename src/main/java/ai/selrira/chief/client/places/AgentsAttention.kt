package ai.selrira.chief.client.places

import ai.selrira.chief.client.get

import kotlinx.serialization.json.JsonElement

/** One item that asks for attention, with the path it opens (the agents place by default). */
class AgentsAttention(
  val words: String,
  val detail: String?,
  val action: String,
  val path: String,
) {
    companion object {
        /**
         * Missing words or action drops the item; detail may be absent, and a missing path opens
         * "/agents".
         */
        fun of(e: JsonElement): AgentsAttention? {
            return AgentsAttention(
                OverviewRead.words(e["words"], 300) ?: return null,
                OverviewRead.words(e["detail"], 1_000),
                OverviewRead.words(e["action"], 80) ?: return null,
                OverviewRead.words(e["path"], 300) ?: "/agents",
            )
        }
    }
}
