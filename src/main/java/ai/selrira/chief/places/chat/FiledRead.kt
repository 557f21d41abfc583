package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentRunFiled

/** How reading what a run filed stands. */
sealed class FiledRead {
    object Reading : FiledRead()
    object Failed : FiledRead()
    class Got(val rows: List<AgentRunFiled>) : FiledRead()
}
