package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ComputerFacts

/**
 * test and turn may be null, so callers must check first.
 */
class ConnectionActs(
    val open: (ConnectionRow) -> Unit,
    val fix: (ComputerFacts, ConnectionRow) -> Unit,
    val test: ((ConnectionRow) -> Unit)?,
    val turn: ((ConnectionRow, Boolean) -> Unit)?,
    val signIn: (ConnectionRow) -> Unit,
    val remove: (ConnectionRow) -> Unit,
)
