/*
 * Runs one org's consent change in a coroutine, marking the model busy meanwhile and then either
 * storing the new consent or setting a message for the user.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toggle handler for TrainingRows: starts the consent update and returns at once.
private fun launchTrainingRows(
    scope: CoroutineScope, model: OrgsModel, v: OrgView, enabled: Boolean,
) {
    scope.launch {
        model.action = "settings"
        // Only enabling shows a progress text; disabling clears any earlier message.
        model.message = if (enabled) "Updating notifications…" else null
        when (val r = ChiefClient.place(model.base).setTrainingRowsConsent(v.id, enabled)) {
            is ChiefOutcome.Ok -> {
                // Consent changes only after success, so errors keep the old value.
                model.consent = enabled
                model.message = null
            }
            is ChiefOutcome.Err -> model.message =
                if (r.notSignedIn) "Sign in first."
                else r.trouble.message
            is ChiefOutcome.NeedsYou -> model.message =
                "Could not update notification settings."
        }
        // Every outcome branch reaches this line, clearing the busy marker.
        model.action = null
    }
}
