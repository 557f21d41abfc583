/*
 * Holds a tool call's name and JSON input, and passes a name check on NAME to pre at construction.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

public class WaitingTool(
    public val name: String,
    public val input: JsonObject,
) {
    init {
        pre(NAME.matches(name)) { "a tool's name is chief_<words>" }
    }

    public companion object {
        public val NAME: Regex = Regex("^chief_[a-z_]{1,80}$")
    }
}
