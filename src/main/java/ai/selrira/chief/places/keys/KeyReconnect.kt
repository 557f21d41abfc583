package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyService

/** The ways a service can be reconnected from the keys page. */
sealed class KeyReconnect {
    /** Reconnects the account of the given service. */
    data class Account(val service: KeyService) : KeyReconnect()
    /**
     * Unlike Account, these carry no service, so a single instance serves every use.
     */
    object Assistant : KeyReconnect()
    object ListTools : KeyReconnect()
}
