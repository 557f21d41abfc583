package ai.selrira.chief.places.keys

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the chosen reconnect path for [row]. An account reconnect adds the key
 * again for the account's service. Listing tools refreshes the key; when no
 * consent page comes back it posts a notice with the tool count and reloads.
 * The assistant path is launched on the model's scope.
 *
 * Returns the consent URL to open, or `null` when there is none.
 */
internal suspend fun reconnectOpenUrl(model: KeysModel, how: KeyReconnect, row: KeyRow): String? = when (how) {
    is KeyReconnect.Account -> {
        val added = withContext(Dispatchers.IO) {
            reconnectAccount(model, how, row)
        }
        added.openUrl
    }

    KeyReconnect.ListTools -> {
        val refreshed = withContext(Dispatchers.IO) {
            refreshTools(model, row)
        }
        // While a consent page is pending, the notice and reload are skipped and only the URL goes
        // back.
        if (refreshed.openUrl == null) {
            val tools = refreshed.result.get("tools").int
            // A null tool count falls back to the plain "checked again" text.
            model.notice = KeyNotice(
                tools?.let { "${row.title} answers again, with ${KeyWords.count(it, "tool")}." }
                    ?: "${row.title} was checked again.",
                KeyNotice.Tone.OK,
            )
            model.load()
        }
        refreshed.openUrl
    }

    KeyReconnect.Assistant -> {
        // This is launched without waiting, so the branch returns null at once.
        model.scope.launch {
            fixAssistant(model, row)
        }
        null
    }
}
