/*
 * Pairs one computer's facts with its key rows, checking at construction that at least one row
 * exists; device reads through to facts.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ComputerFacts
import ai.selrira.chief.contract.pre

class ComputerRow(
    val facts: ComputerFacts,
    val rows: List<KeyRow>,
) {
    init {
        pre(rows.isNotEmpty()) { "a computer has its keys" }
    }

    val device: String get() = facts.device
}
