package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** What starting a run came back as: a run to wait for, or an answer given on the spot. */
sealed class RunStart {

    data class Started(val runId: String) : RunStart() {
        init {
            pre(runId.isNotEmpty()) { "a run has an id" }
        }
    }

    /** A task that answered on the spot. */
    data class Answered(val answer: JsonElement) : RunStart()

    companion object {
        fun of(answer: JsonElement): RunStart {
            // An id longer than 40 characters counts as absent, so such an answer is kept as
            // Answered.
            val runId = ChatJson.text(answer["runId"])?.takeIf { it.length <= 40 }
            // Only status "running" with a usable id becomes Started; any other status, or none,
            // keeps the whole answer.
            return if (answer["status"].string == "running" && runId != null) {
                Started(runId)
            } else {
                Answered(answer)
            }
        }
    }
}
