package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.computer
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

/**
 * One read of a computer's page, every field from the same read: the computer and what Chief
 * couldn't see of it, the agent that is Chief there, and the account's keys.
 */
internal class ComputerRead(
    val computer: ComputerView?,
    val gaps: List<String>,
    val detail: AgentDetail?,
    val keys: List<AgentKey>,
    val failure: ChiefError?,
    /** Whether what Chief there may reach was read. */
    val grantRead: Boolean,
)

/**
 * Reads the computer, then the agent it names by a real id, then the keys. A failed computer read
 * leaves no computer and says why; a failed read after it keeps the computer and says why.
 */
internal suspend fun AgentsPlaceApi.readComputer(deviceId: String): ComputerRead {
    val (view, gaps) = when (val read = placeAttempt { computer(deviceId) }) {
        is PlaceRead.Got -> read.got
        is PlaceRead.Failed -> return ComputerRead(null, emptyList(), null, emptyList(), read.error, false)
    }
    var failure: ChiefError? = null
    val agentId = view.agentId?.takeIf { AgentsPlaceApi.isUuid(it) }
    val detail = agentId?.let { id ->
        when (val read = placeAttempt { agent(id) }) {
            is PlaceRead.Got -> read.got
            is PlaceRead.Failed -> null.also { failure = read.error }
        }
    }
    val keys = when (val read = placeAttempt { keys() }) {
        is PlaceRead.Got -> read.got
        is PlaceRead.Failed -> emptyList<AgentKey>().also { failure = failure ?: read.error }
    }
    return ComputerRead(view, gaps, detail, keys, failure, detail != null)
}
