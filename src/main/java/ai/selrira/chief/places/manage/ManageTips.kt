package ai.selrira.chief.places.manage

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ManageTipsApi
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.shell.Place

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state behind the manage tips.
 *
 * The API is asked once and a "no" is kept for the life of this object, so the tips stay away.
 */
class ManageTips(
    private val api: ManageTipsApi,
    private val scope: CoroutineScope,
) {
    /** Whether the tips show at all; the gate's answer. */
    var shown by mutableStateOf(true)

    /** The tip currently on screen, when a place has made one and it is not dismissed. */
    var tip by mutableStateOf<ManageTip?>(null)

    /** The reason the last attempt to hide them failed, when it did. */
    var failure by mutableStateOf<String?>(null)

    private var read = false

    /**
     * Asks the API once whether the tips show. An API that cannot be reached leaves them showing.
     */
    suspend fun load() {
        if (read) return
        // Set before the call, so a later load never asks again, even after a failed request.
        read = true
        val show =
            try {
                api.shown()
            } catch (_: ChiefError) {
                // An unreachable API counts as no answer, so the tips keep showing.
                null
            }
        if (show == false) {
            shown = false
            tip = null
        }
        checkInvariant()
    }

    /**
     * Offers the place's tip, when the phrase is not blank and the tips show.
     */
    fun offer(
        place: Place,
        phrase: String,
    ) {
        // A blank phrase, or tips that are off, leaves the current tip as it was.
        if (shown && phrase.isNotBlank()) tip = ManageTip(place, phrase)
        checkInvariant()
    }

    /** Dismisses the tip on screen. */
    fun dismiss() {
        tip = null
        checkInvariant()
    }

    /** Turns the tips off and tells the API so. */
    fun hide() {
        // Hidden here before the API answers; a failed hide records its message in failure but
        // leaves the tips off.
        shown = false
        tip = null
        failure = null
        scope.launch {
            try {
                api.hide()
            } catch (error: ChiefError) {
                failure = error.message
            }
        }
        checkInvariant()
    }

    /** A tip never shows once the tips are off. */
    fun checkInvariant() {
        invariant(tip == null || shown) { "a tip only while tips show" }
    }
}
