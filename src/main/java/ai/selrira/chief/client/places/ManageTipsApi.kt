package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool

/**
 * Reads and writes the account's `manageTips` choice.
 */
class ManageTipsApi(private val tools: ToolClient) {

    /**
     * Whether the tips show, read off the `chief_self_show` record.
     *
     * @return whether the tips show, `null` when the record does not say.
     */
    suspend fun shown(): Boolean? {
        val result = tools.call("chief_self_show")
        // Each step of the chain can come back null, so an absent `person` or `manageTips` gives
        // null rather than false.
        return result.get("person").get("manageTips").bool
    }

    /**
     * Turns the tips off on the account.
     */
    suspend fun hide() {
        // Only ever sends false; nothing in this class turns the tips back on.
        tools.call("chief_account_update", ChiefJson.objectOf("manageTips" to false))
    }
}
