package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.number
import kotlinx.serialization.json.JsonElement

/**
 * The coding tools one computer works with, in the order Chief tries them, and how it pays for
 * them: what `chief_computer_work` and its writes answer.
 */
class WorkView(
    val deviceId: String,
    val rows: List<Row>,
    val apiKeyAllowed: Boolean,
    /** The monthly cap on the API key, in dollars. */
    val capUsd: Int?,
    val autoConnect: Boolean,
    val connected: Int,
    val connectable: Int,
    /** What the computer waits on, in words. */
    val waiting: String?,
    /** The work it takes, in one line. */
    val summary: String?,
) {
    /** One coding tool on the computer. */
    class Row(
        val harness: String,
        val name: String,
        /** Its place in the order, from 1; null when it is out of it. */
        val rank: Int?,
        val on: Boolean,
        val tag: Tag,
        /** How much of its plan is used, 0 to 100. */
        val percent: Double?,
        val detail: String?,
        /** The model it is set to on its own. */
        val ownModel: String?,
        /** The models it offers, as (id, name). */
        val models: List<Pair<String, String>>,
        val model: String?,
        val efforts: List<String>,
        val effort: String?,
        /** `in` or `out`: whether Chief is connected in it. */
        val chiefIn: String?,
        /** Chief connected it. */
        val byChief: Boolean,
        val plan: String,
        val usage: String?,
    )

    /** A tool's state; [words] is how it is said. */
    enum class Tag(val raw: String, val words: String) {
        READY("ready", "Ready"),
        WORKING("working", "Working"),
        USED_UP("used_up", "Used up"),
        NEEDS_YOU("needs_you", "Needs you"),
        NEW("new", "New"),
        SIGN_IN("sign_in", "Sign in"),
        OFF("off", "Off"),
    }

    companion object {
        fun of(json: JsonElement?): WorkView? {
            val deviceId = ChatJson.text(json["deviceId"]) ?: return null
            val rows = json["rows"].array.orEmpty().mapNotNull { row ->
                val harness = ChatJson.text(row["harness"]) ?: return@mapNotNull null
                Row(
                    harness = harness,
                    name = ChatJson.text(row["name"]) ?: harness,
                    rank = ChatJson.int(row["rank"])?.takeIf { it >= 1 },
                    on = row["on"].bool == true,
                    tag = Tag.entries.firstOrNull { it.raw == ChatJson.text(row["tag"]) } ?: Tag.READY,
                    percent = row["percent"].number?.coerceIn(0.0, 100.0),
                    detail = ChatJson.text(row["detail"]),
                    ownModel = ChatJson.text(row["ownModel"]),
                    models = row["models"].array.orEmpty().mapNotNull { m ->
                        val id = ChatJson.text(m["id"]) ?: return@mapNotNull null
                        id to (ChatJson.text(m["name"]) ?: id)
                    },
                    model = ChatJson.text(row["model"]),
                    efforts = row["efforts"].array.orEmpty().mapNotNull { ChatJson.text(it) },
                    effort = ChatJson.text(row["effort"]),
                    chiefIn = ChatJson.text(row["chief"]),
                    byChief = row["byChief"].bool == true,
                    plan = ChatJson.text(row["plan"]) ?: "",
                    usage = ChatJson.text(row["usage"]),
                )
            }.distinctBy { it.harness }
            return WorkView(
                deviceId = deviceId,
                rows = rows,
                apiKeyAllowed = json["apiKey"]["allowed"].bool == true,
                capUsd = ChatJson.int(json["apiKey"]["capUsd"])?.takeIf { it in 1..10_000 },
                autoConnect = json["autoConnect"].bool == true,
                connected = ChatJson.count(json["connected"]),
                connectable = ChatJson.count(json["connectable"]),
                waiting = ChatJson.text(json["waiting"]),
                summary = ChatJson.text(json["summary"]),
            )
        }
    }
}
