/*
 * Holds two callbacks, one taking no argument and one taking a string.
 */
package ai.selrira.chief.places.keys

class KeyNoteNext(val addCap: () -> Unit, val open: (String) -> Unit)
