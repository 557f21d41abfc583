/*
 * Declares an empty abstract class, so subclasses inherit nothing beyond Any.
 */
package ai.selrira.chief.places.spaces

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline4 {
}
