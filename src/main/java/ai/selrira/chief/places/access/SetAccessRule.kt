/*
 * Forwards an access rule and its action string unchanged to the model's setRule.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessRule

suspend fun setAccessRule(model: AccessModel, api: ChiefApi, rule: AccessRule, action: String) =
    model.setRule(api, rule, action)
