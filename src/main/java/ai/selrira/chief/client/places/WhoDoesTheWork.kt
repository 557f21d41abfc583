/*
 * Calls the chief computer tools through tools and passes every answer through workAnswer.
 * workAnswer parses the answer into a WorkView and checks that it names the requested device. Each
 * caller gives the same device id to the tool and to that check, so a reply about another computer
 * fails the same way as unreadable JSON.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

// An answer that is not about the asked computer is refused the same as an unreadable one.
fun workAnswer(tool: String, deviceId: String, json: JsonElement?): WorkView {
    val view = WorkView.of(json) ?: throw ChiefError.unreadable(tool)
    // Ids are compared after lowercasing, so "ABC" and "abc" match, and any other difference
    // throws.
    if (view.deviceId.lowercase() != deviceId.lowercase()) throw ChiefError.unreadable(tool)
    return view
}

suspend fun AgentsPlaceApi.computerWork(deviceId: String): WorkView {
    pre(AgentsPlaceApi.isUuid(deviceId)) { "a computer by its device id" }
    return workAnswer(
        "chief_computer_work",
        deviceId,
        tools.call("chief_computer_work", ChiefJson.objectOf("deviceId" to deviceId)),
    )
}

/**
 * The request body comes from change.json(deviceId), and the reply is checked against that same
 * deviceId.
 */
suspend fun AgentsPlaceApi.setComputerWork(
    deviceId: String,
    change: WorkChange,
): WorkView =
    workAnswer(
        "chief_computer_work_set",
        deviceId,
        tools.call("chief_computer_work_set", change.json(deviceId)),
    )

suspend fun AgentsPlaceApi.toolChief(deviceId: String, harness: String, act: String): WorkView {
    pre(AgentsPlaceApi.isUuid(deviceId) && harness.isNotEmpty()) { "a computer and a tool" }
    // act must be exactly one of these four strings, and any other value fails pre before the tool
    // is called.
    pre(act in setOf("take_out", "connect", "replace_edit", "keep_edit")) { "one of the four" }
    return workAnswer(
        "chief_computer_tool_chief",
        deviceId,
        tools.call(
            "chief_computer_tool_chief",
            ChiefJson.objectOf("deviceId" to deviceId, "harness" to harness, "act" to act),
        ),
    )
}

suspend fun AgentsPlaceApi.checkWork(deviceId: String): WorkView {
    pre(AgentsPlaceApi.isUuid(deviceId)) { "a computer by its device id" }
    return workAnswer(
        "chief_computer_check",
        deviceId,
        tools.call("chief_computer_check", ChiefJson.objectOf("deviceId" to deviceId)),
    )
}
