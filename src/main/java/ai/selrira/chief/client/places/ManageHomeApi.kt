package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ToolClient

/** Reads the computed first screen. */
public class ManageHomeApi internal constructor(private val tools: ToolClient) {
    /** One structured read; an answer that cannot be read throws. */
    public suspend fun overview(): ManageHome =
        ManageHome.of(tools.call("chief_manage_overview"))
            ?: throw ChiefError.unreadable("chief_manage_overview")
}
