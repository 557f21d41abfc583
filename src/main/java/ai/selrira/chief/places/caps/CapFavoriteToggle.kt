package ai.selrira.chief.places.caps

// Flips the cap's favorite flag.
private class CapFavoriteToggle(
    private val model: CapsModel,
    private val item: CapItem,
) {
    /**
     * Reads item.favorite at each call and sends its opposite.
     */
    suspend operator fun invoke() = model.favorite(item, !item.favorite)
}
