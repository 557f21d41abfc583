/*
 * Suspends while the keys model sets one row to remember nothing.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyRemembering

internal suspend fun setRememberingNothing(
    model: KeysModel,
    row: KeyRow,
) {
    model.setRemembering(row, KeyRemembering.Nothing)
}
