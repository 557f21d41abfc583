/*
 * Builds the security panel's five lists from one JSON object, reading each list from its own key
 * through the same words helper.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * The five permission lists shown on the security panel.
 */
data class SecurityPanel(
    val withoutAsking: List<String>,
    val onceYouSayYes: List<String>,
    val cant: List<String>,
    val limits: List<String>,
    val different: List<String>,
) {
    companion object {
        /**
         * The element may be null, because the imported get extension accepts a null receiver, so
         * every key lookup here goes through it.
         */
        fun of(element: JsonElement?) = SecurityPanel(
            withoutAsking = words(element["withoutAsking"]),
            onceYouSayYes = words(element["onceYouSayYes"]),
            cant = words(element["cant"]),
            limits = words(element["limits"]),
            different = words(element["different"]),
        )
    }
}
