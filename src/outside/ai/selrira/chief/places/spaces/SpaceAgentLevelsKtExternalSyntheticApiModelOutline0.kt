/*
 * Declares an empty abstract class: no members, no companion, nothing to instantiate.
 */
package ai.selrira.chief.places.spaces

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline0 {
}
