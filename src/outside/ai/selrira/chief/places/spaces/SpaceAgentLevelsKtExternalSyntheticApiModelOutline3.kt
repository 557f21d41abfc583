/*
 * An abstract class with an empty body and no members at all.
 */
package ai.selrira.chief.places.spaces

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline3 {
}
