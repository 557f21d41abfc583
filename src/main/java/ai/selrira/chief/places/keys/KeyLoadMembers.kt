/*
 * Suspends while the key detail model loads its members for the key.
 */
package ai.selrira.chief.places.keys

internal suspend fun loadKeyMembers(detail: KeyDetailModel) {
    detail.loadMembers()
}
