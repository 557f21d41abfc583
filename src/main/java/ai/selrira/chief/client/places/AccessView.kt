package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

/**
 * The places-and-permissions screen's lists.
 *
 * @property people Who may bring something in, and on what terms.
 * @property spaces The places kept, and who may ask of each.
 * @property waiting Asks held out for consent.
 * @property caps The spending caps recorded.
 * @property grants The reach grants currently recorded.
 */
data class AccessView(
    val people: List<AccessPerson>,
    val spaces: List<AccessSpace>,
    val waiting: List<ChiefGrant>,
    val caps: List<AccessCap>,
    val grants: List<ChiefGrant>,
)
