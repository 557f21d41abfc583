/*
 * Declares only an empty abstract class, which cannot itself be instantiated.
 */
package ai.selrira.chief.places.spaces

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline2 {
}
