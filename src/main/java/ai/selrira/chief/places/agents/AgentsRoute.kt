package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.contract.pre

/**
 * What the Agents place shows.
 */
sealed class AgentsRoute {
    /** Whether this route is one of the steps of adding an agent. */
    val isAddStep: Boolean
        get() = this is Add || this is Where || this is AddApp || this is AddJob ||
            this is SetupReview || this is AddSystem || this is SystemJoin ||
            this is SystemDone

    /** Where the agent being added goes, and whether through the CLI. */
    data class Where(val place: AgentPlace = AgentPlace.COMPUTER, val cli: Boolean = false) :
        AgentsRoute()

    object Add : AgentsRoute()

    /** Adding an app; [tab] is the tab it opens on, if any. */
    data class AddApp(val tab: String? = null) : AgentsRoute()

    /**
     * Adding a job. [space] is the space it was opened from, by its id, or null for none.
     */
    data class AddJob(val space: String? = null) : AgentsRoute() {
        init {
            // Null passes; any given space must pass AgentSpace.isId, the same check SetupReview
            // puts on draft ids.
            pre(space == null || AgentSpace.isId(space)) { "the space it was opened from, by its id" }
        }
    }

    /** One step toward putting [system] on a computer or a server. */
    data class AddSystem(val system: String, val tab: String = "computer") : AgentsRoute() {
        init {
            // Only these two systems pass; the default tab "computer" already satisfies the second
            // check.
            pre(system == "hermes" || system == "openclaw") { "a system Chief reaches" }
            pre(tab == "computer" || tab == "server") { "a computer or a server" }
        }
    }

    /** A key by its id and an agent by its name. */
    data class SystemConnect(val keyId: String, val agent: String) : AgentsRoute() {
        init {
            // The key id must match SEGMENT and stay within 40 characters, the same cap SystemJoin
            // and SystemDone keep; SystemConnect itself is not counted by isAddStep.
            pre(
                keyId.matches(AgentSystemWords.SEGMENT) &&
                    keyId.length <= 40 &&
                    agent.matches(AgentSystemWords.SEGMENT),
            ) { "a key by its id and an agent by its name" }
        }
    }

    /** Waiting on the key [keyId] to be redeemed. */
    data class SystemJoin(val keyId: String) : AgentsRoute() {
        /**
         * One to 40 characters; unlike SystemConnect, no SEGMENT pattern is checked here.
         */
        init { pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key by its id" } }
    }

    /** The key [keyId] was redeemed. */
    data class SystemDone(val keyId: String) : AgentsRoute() {
        init { pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key by its id" } }
    }

    /** One app, by its ref. */
    data class App(val ref: String) : AgentsRoute() {
        /**
         * Any non-empty ref passes, with no length or pattern limit.
         */
        init { pre(ref.isNotEmpty()) { "an app by its ref" } }
    }

    /** A computer, by its device id. */
    data class Computer(val deviceId: String) : AgentsRoute() {
        /**
         * Only a device id that AgentsPlaceApi.isUuid accepts passes.
         */
        init { pre(AgentsPlaceApi.isUuid(deviceId)) { "a computer by its device id" } }
    }

    object ChiefChange : AgentsRoute()

    /** The place's own settings. */
    object Settings : AgentsRoute()

    /** A draft to review, by its id. */
    data class SetupReview(val draftId: String) : AgentsRoute() {
        init { pre(AgentSpace.isId(draftId)) { "a draft by id" } }
    }
}
