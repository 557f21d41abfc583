/*
 * Suspends while the key detail model runs its own ask step.
 */
package ai.selrira.chief.places.keys

internal suspend fun askKeyDetail(detail: KeyDetailModel) {
    detail.ask()
}
