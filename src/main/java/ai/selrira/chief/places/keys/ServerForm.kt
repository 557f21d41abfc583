/*
 * Holds an add-server form's fields as Compose state, so views reading them recompose on edit, and
 * turns them into a ServerToAdd for an address.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ServerToAdd
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ServerForm {
    var name     by mutableStateOf("")
    /**
     * Compared in toAdd against "bearer" and "headers"; fields for other modes keep their values
     * but are not sent.
     */
    var auth     by mutableStateOf("auto")
    var token    by mutableStateOf("")
    var clientId     by mutableStateOf("")
    var clientSecret by mutableStateOf("")
    var scope    by mutableStateOf("")
    var headerName  by mutableStateOf("")
    var headerValue by mutableStateOf("")
    var argumentName  by mutableStateOf("")
    var argumentValue by mutableStateOf("")
    var more     by mutableStateOf(false)

    /**
     * Trims the address and name, and a blank name becomes a null title. The token is sent only
     * for "bearer", and the header only for "headers" with a non-blank name. The argument is sent
     * whenever its name isn't blank, and values stay untrimmed.
     */
    fun toAdd(address: String): ServerToAdd = ServerToAdd(
        url       = address.trim(),
        title     = name.trim().ifEmpty { null },
        auth      = auth,
        token     = if (auth == "bearer") token else "",
        headers   = if (auth == "headers" && headerName.isNotBlank())
            mapOf(headerName.trim() to headerValue) else emptyMap(),
        arguments = if (argumentName.isNotBlank())
            mapOf(argumentName.trim() to argumentValue) else emptyMap(),
        clientId     = clientId,
        clientSecret = clientSecret,
        scope        = scope,
    )
}
