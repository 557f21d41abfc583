package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ConnectWay

// Tap a connect button: signs in to the way's service and opens the returned
// page, if any. Only "allow" ways pass their key id along.

internal suspend fun signInAndOpen(model: CapGalleryModel, way: ConnectWay, openPage: (String) -> Unit) {
    val service = way.service
    // Any other kind passes null, even when the way carries a key id.
    val keyText = if (way.kind == "allow") way.keyId else null
    val opened = model.signIn(service, keyText, way.extras)
    // A null result opens no page.
    if (opened != null) openPage(opened)
}
