/*
 * An abstract class with no body content: no state and no methods.
 */
package ai.selrira.chief.places.spaces

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline5 {
}
