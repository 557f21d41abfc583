package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.contract.post

/**
 * One of your computers, as the Agent access screen speaks of it: the harnesses Chief found on it, with a name
 * to show. Built from the fleet; a computer with no harness on it is left out.
 */
data class AccessComputer(val id: String, val name: String, val harnesses: List<String>) {
    companion object {
        /** The computers worth asking about: those with at least one engine to hire. */
        fun of(machines: List<FleetMachine>): List<AccessComputer> =
            machines.mapNotNull { m ->
                val engines = listOf("claude", "codex").filter { h ->
                    m.clis.any { it.name == h && it.present != false }
                }
                // Harnesses always come out in the order claude, then codex, whatever order the
                // machine lists them in. A CLI whose present is null counts as there; only false
                // leaves it out.
                if (engines.isEmpty()) null else AccessComputer(m.deviceId, m.title, engines)
            }.also { computers -> post(computers.all { it.harnesses.isNotEmpty() }) { "each computer has a harness" } }

        /**
         * The computer the screen opens on: the first of the [named] ids that is one of the [computers]
         * (ignoring case), else the only one, else none.
         */
        fun starting(computers: List<AccessComputer>, named: List<String?>): AccessComputer? {
            // Null ids are skipped, and an id that matches no computer falls through to the next
            // one. With two or more computers and no match, the result is null.
            val computer = named.asSequence()
                .filterNotNull()
                .mapNotNull { id -> computers.firstOrNull { it.id.equals(id, ignoreCase = true) } }
                .firstOrNull()
                ?: computers.singleOrNull()
            // The result is never a computer from outside the list, because it comes from a lookup
            // in it or from its only entry.
            post(computer == null || computer in computers) { "one of the computers that can take it" }
            return computer
        }
    }
}
