/*
 * Suspends while the keys model sets one row to remember everything.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyRemembering

internal suspend fun setRememberingEverything(
    model: KeysModel,
    row: KeyRow,
) {
    model.setRemembering(row, KeyRemembering.Everything)
}
