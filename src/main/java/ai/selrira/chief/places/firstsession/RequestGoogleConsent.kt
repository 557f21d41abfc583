package ai.selrira.chief.places.firstsession

import ai.selrira.chief.client.places.FirstSessionWelcome

/** Asks for Google consent with the welcome's disclosure and hands a non-null reply to [consent]. */
internal suspend fun requestGoogleConsent(
    model: FirstSessionModel,
    welcome: FirstSessionWelcome,
    consent: (String) -> Unit,
) {
    val disclosure = welcome.disclosure
    // A null reply skips the callback, so consent only receives actual answers from the consent
    // request.
    model.googleConsent(disclosure)?.let(consent)
}
