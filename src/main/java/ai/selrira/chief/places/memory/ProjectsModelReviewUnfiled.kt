package ai.selrira.chief.places.memory

/**
 * Reads how much memory is unfiled
 */
suspend inline fun ProjectsModel.reviewUnfiled() {
    // Only counts unfiled memory; this function reads or changes nothing else.
    countUnfiled()
}
