/*
 * An empty abstract class that declares no fields, methods or companion object.
 */
package ai.selrira.chief.places.spaces

abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline1 {
}
