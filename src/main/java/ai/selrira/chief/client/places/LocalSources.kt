package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Every local source you have, or only those on one computer, with the gaps the tool reports. */
suspend fun AgentsPlaceApi.sources(
    deviceId: String?,
): Pair<List<LocalSource>, List<String>> {
    // A malformed id is refused before any tool call, and reads as an unknown computer rather than
    // an error.
    if (deviceId != null && !AgentsPlaceApi.isUuid(deviceId)) {
        throw OverviewRead.refused("You have no such computer.")
    }
    // Ids go out lowercased, so the tool always sees one spelling.
    val env = tools.call("chief_source_list", ChiefJson.objectOf("deviceId" to deviceId?.lowercase()))
    val list = env["sources"]?.array
        ?: throw ChiefError.unreadable("chief_source_list")
    // Never trust a tool to cap itself; order is preserved, duplicates folded.
    val seen = mutableSetOf<String>()
    // The cap applies before parsing, so unreadable entries still count and fewer than 200 may
    // come back; the first copy of a repeated id wins.
    val far = list.take(200).mapNotNull { LocalSource.of(it) }
        .filter { seen.add(it.id) }
    // When one computer was asked for, every source must be on it.
    post(deviceId == null || far.all { it.isOn(deviceId) }) { "only the computer's own folders" }
    // Missing gaps mean none, unlike missing sources; at most 10 are kept, each passed through
    // words with a limit of 500.
    return far to (env["gaps"]?.array ?: emptyList())
        .take(10).mapNotNull { OverviewRead.words(it, 500) }
}

/** Moves a source's home to another connector instance. */
suspend fun AgentsPlaceApi.makeHome(
    sourceId: String,
    connectorInstanceId: String,
    idempotencyKey: String,
): SourceHomeMove {
    if (!AgentsPlaceApi.isUuid(sourceId) || !AgentsPlaceApi.isUuid(connectorInstanceId)) {
        throw OverviewRead.refused("Chief couldn't name that copy.")
    }
    // The key is checked here but sent as given; only the ids are lowercased.
    pre(idempotencyKey.length in 8..200) { "an idempotency key of 8 to 200 characters" }
    return moveHome(
        sourceId,
        ChiefJson.objectOf(
            "sourceId" to sourceId.lowercase(),
            "connectorInstanceId" to connectorInstanceId.lowercase(),
            "idempotencyKey" to idempotencyKey,
        ),
    )
}

/** Undoes an earlier home move of a source. */
suspend fun AgentsPlaceApi.undoHomeMove(
    sourceId: String,
    undoes: String,
    idempotencyKey: String,
): SourceHomeMove {
    if (!AgentsPlaceApi.isUuid(sourceId) || !AgentsPlaceApi.isUuid(undoes)) {
        throw OverviewRead.refused("Chief couldn't name that move.")
    }
    pre(idempotencyKey.length in 8..200) { "an idempotency key of 8 to 200 characters" }
    return moveHome(
        sourceId,
        ChiefJson.objectOf(
            "sourceId" to sourceId.lowercase(),
            "undoes" to undoes.lowercase(),
            "idempotencyKey" to idempotencyKey,
        ),
    )
}

/** Undoes a source merge. */
suspend fun AgentsPlaceApi.undoMerge(mergeId: String, idempotencyKey: String): SourceMergeUndo {
    if (!AgentsPlaceApi.isUuid(mergeId)) {
        throw OverviewRead.refused("Chief couldn't name that merge.")
    }
    pre(idempotencyKey.length in 8..200) { "an idempotency key of 8 to 200 characters" }
    val env = tools.call(
        "chief_source_merge_undo",
        ChiefJson.objectOf("mergeId" to mergeId.lowercase(), "idempotencyKey" to idempotencyKey),
    )
    return SourceMergeUndo.of(env) ?: throw ChiefError.unreadable("chief_source_merge_undo")
}

/** One home move, parsed from the tool. */
@Throws(ChiefError::class)
suspend fun AgentsPlaceApi.moveHome(
    sourceId: String,
    body: JsonObject,
): SourceHomeMove {
    // Callers check the ids and key; this sends the body as given.
    val env = tools.call("chief_source_home_move", body)
    val moved = SourceHomeMove.of(env) ?: throw ChiefError.unreadable("chief_source_home_move")
    // The move must name the source that was asked for.
    if (moved.source.id != sourceId.lowercase()) throw ChiefError.unreadable("chief_source_home_move")
    return moved
}
