/*
 * Groups the callbacks run for actions on a key row; test and turn are nullable, so a caller may
 * leave them out.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ConnectionFix

class ConnectionActs(
    val open: (KeyRow) -> Unit,
    val fix: (KeyRow, ConnectionFix) -> Unit,
    val test: ((KeyRow) -> Unit)?,
    val turn: ((KeyRow, Boolean) -> Unit)?,
    val signIn: (KeyRow) -> Unit,
    val remove: (KeyRow) -> Unit,
)
