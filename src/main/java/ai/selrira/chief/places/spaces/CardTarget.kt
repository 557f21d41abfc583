package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.pre

/**
 * What a card is about: one agent, with its row of the tree when there is one,
 * or a person and how many agents they have. A given row must be this agent's;
 * a person's count of agents is a count.
 */
sealed class CardTarget {
    internal class Agent(
        val agent: SpaceAgent,
        val row: TreeRow?,
    ) : CardTarget() {
        init {
            // A row without an agent, or with another agent's, is refused; leave the row null when
            // the agent has none.
            pre(row == null || row.agent?.id == agent.id) { "the row of this agent" }
        }
    }

    internal class Person(
        val person: SpacePerson,
        val agents: Int,
    ) : CardTarget() {
        init {
            // Zero is allowed.
            pre(agents >= 0) { "a count of agents" }
        }
    }
}
