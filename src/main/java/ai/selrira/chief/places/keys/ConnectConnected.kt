package ai.selrira.chief.places.keys

/** Connects a server by address; address, title and registry name are cut to their limits. */
internal suspend fun connectConnected(
    model: KeysModel,
    address: String,
    title: String?,
    registryName: String?,
    org: String?,
) = model.api.keys.connect(
    address.take(2000),
    title?.take(80),
    registryName?.take(200),
    org,
)
