package ai.selrira.chief.places.caps

/** Marks the item's review as written. */
suspend fun markReviewWritten(model: CapsModel, item: CapItem) {
  // Suspends until the model has recorded this item's review as written.
  model.reviewWritten(item)
}
