package ai.selrira.chief.places.spaces

/**
 * Declares an empty abstract class that holds no state and no behaviour.
 */
abstract class SpaceAgentLevelsKtExternalSyntheticApiModelOutline7 {
}
