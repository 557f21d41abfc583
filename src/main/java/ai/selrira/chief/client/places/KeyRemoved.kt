/*
 * Removal outcome: a removed flag and an optional revokedCaps count.
 */
package ai.selrira.chief.client.places

class KeyRemoved(val removed: Boolean, val revokedCaps: Int?)
