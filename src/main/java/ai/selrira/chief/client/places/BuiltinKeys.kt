package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** Asks Chief for one of its built-in keys and reads back the key it made. */
suspend fun ToolClient.makeBuiltinKey(request: BuiltinKeyRequest): BuiltinKeyMade {
    val result = call("chief_builtin_cap", request.input())
    // An unreadable result throws rather than returning null, and a key without a link fails the
    // postcondition.
    val made = BuiltinKeyMade.of(result)
        ?: throw ChiefError.unreadable("chief_builtin_cap")
    check(ContractKind.POSTCONDITION, made.url.isNotEmpty()) { "a link to send" }
    return made
}
