package ai.selrira.chief.places.keys

/** The "fix it with the assistant" path. */
internal suspend fun fixAssistant(model: KeysModel, row: KeyRow) {
    // reconnectOpenUrl launches this on model.scope and never waits for it.
    model.fixWithAssistant(row)
}
