package ai.selrira.chief.places.keys

/** Adds a webhook, with name, address and notes cut to their limits. */
internal suspend fun addWebhookHandle(model: KeysModel, name: String, address: String, notes: String) =
    model.api.services.addWebhook(name.take(200), address.take(2100), notes.take(1000))
