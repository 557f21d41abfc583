package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AccessLevel
import ai.selrira.chief.client.places.AccessPerson
import ai.selrira.chief.client.places.AccessRule
import ai.selrira.chief.client.places.AccessSpace
import ai.selrira.chief.client.places.AccessView
import ai.selrira.chief.client.places.AllSpacesPlan
import ai.selrira.chief.client.places.ChiefAccessApi
import ai.selrira.chief.client.places.ChiefGrant
import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.TreatmentCap
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State of the access page.
 *
 * Every load and change carries the generation it began under; an answer from an older one is
 * dropped. Only a grant the view lists may be in [revoking].
 */
class AccessModel {
    /** Moved on reset; work that began under an older one leaves the state alone. */
    private var generation = 0L
    var view by mutableStateOf<PlaceRead<AccessView>?>(null)

    /** A space by its id. */
    var space by mutableStateOf<String?>(null)
    var page by mutableStateOf<PeoplePage>(PeoplePage.List)

    /** Ids of grants being revoked; each one at most once at a time. */
    var revoking by mutableStateOf(setOf<String>())
        private set

    /** Ids of what is being changed, so two changes to one thing cannot race. */
    var changing by mutableStateOf(setOf<String>())
        private set
    var rules by mutableStateOf<List<AccessRule>?>(null)
    var notice by mutableStateOf<String?>(null)

    init {
        checkInvariant()
    }

    /**
     * Runs [call] with [id] marked as changing; the mark is cleared unless a reset came in between.
     */
    suspend fun <T> whileChanging(id: String, call: suspend () -> T): PlaceRead<T> {
        pre(id !in changing) { "one change of it at a time" }
        val landed = generation
        // An earlier notice is cleared so it does not stand over a change in flight.
        notice = null
        changing += id
        try {
            return placeAttempt(call)
        } finally {
            // After a reset the set belongs to the new generation.
            if (landed == generation) changing -= id
        }
    }

    /** Reads the view and the rules; an answer outdated by a reset is dropped. */
    suspend fun load(api: ChiefApi) {
        val landed = generation
        val (read, rule) =
            try {
                placeAttempt { ChiefAccessApi(api.tools).view() } to
                    placeAttempt { ChiefAccessApi(api.tools).rules() }
            } catch (e: Throwable) {
                // A load that broke through still leaves a failure where nothing was shown yet.
                if (Boundary.fails(e)) {
                    try {
                        // A view already shown is kept rather than replaced by a failure, and a
                        // newer generation's page is left alone.
                        if (landed == generation && view == null) {
                            view = PlaceRead.Failed(ChiefError.wentWrong())
                        }
                    } catch (inner: Throwable) {
                        // A failure while recording the failure is swallowed only when Boundary
                        // contains it, so the original error above still propagates.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // The original throwable is always rethrown; the failure set above only fills an
                // empty page.
                throw e
            }
        // A reset during the reads wins; neither read is applied.
        if (landed != generation) return
        view = read
        rules = rule.value
        checkInvariant()
    }

    /** Pauses, resumes or deletes a rule and says what was done. */
    suspend fun setRule(api: ChiefApi, rule: AccessRule, state: String) {
        pre(state in setOf("pause", "resume", "delete")) { "a known change to a rule" }
        // Returning here keeps a repeated tap from tripping the precondition in whileChanging.
        if (rule.id in changing) return
        val landed = generation
        val read = whileChanging(rule.id) { ChiefAccessApi(api.tools).setRule(rule, state) }
        if (landed != generation) return
        notice =
            read.failure?.message ?: when (state) {
                "pause" -> "Paused: ${rule.plain}"
                "resume" -> "Back on: ${rule.plain}"
                else -> "Deleted: ${rule.plain}"
            }
        // Reloads so the page shows the result; load drops its answer too if a reset comes first.
        load(api)
        checkInvariant()
    }

    /** Revokes a grant in force, says so and reloads. */
    suspend fun revoke(api: ChiefApi, grant: ChiefGrant) {
        pre(grant.allowed) { "only access in force is revoked" }
        if (grant.id in revoking) return
        val landed = generation
        notice = null
        revoking += grant.id
        val read =
            try {
                placeAttempt{ ChiefAccessApi(api.tools).revoke(grant) }
            } finally {
                // After a reset the set belongs to the new generation.
                if (landed == generation) revoking -= grant.id
            }
        if (landed != generation) return
        notice =
            read.failure?.message
                ?: "${grant.requester ?: "Their"} access is revoked. Work it started is asked to stop."
        load(api)
        checkInvariant()
    }

    /** Off switches the space off; any other level switches an off space back on first. */
    suspend fun setChiefLevel(
        api: ChiefApi,
        spaceRow: PersonSpace,
        level: String,
    ): Boolean {
        pre(level in PeopleWords.EVERYDAY) { "Off, Here or Memory" }
        // Nothing runs and the notice stays when the row is busy or already at this level.
        if (spaceRow.id in changing || spaceRow.level == level) return false
        val landed = generation
        val read = whileChanging(spaceRow.id) {
            val access = ChiefAccessApi(api.tools)
            // Off only switches the space off and leaves the level as it was. Otherwise an off
            // space is switched on first, then the level is set, in that order within one change.
            if (level == "off") access.setSpace(spaceRow.id, false)
            else {
                if (spaceRow.off) access.setSpace(spaceRow.id, true)
                api.spaces.setAgentLevel(SpaceLevelChange(spaceRow.id, "chief", level), false)
            }
        }
        if (landed != generation) return false
        notice = read.failure?.message
        load(api)
        checkInvariant()
        // True only when the change went through; a reset in between also gives false.
        return read.failure == null
    }

    /** Sets the Chief's level in every space of the person. */
    suspend fun setEveryLevel(api: ChiefApi, person: AccessPerson, level: String) {
        pre(level in AllSpacesPlan.LEVELS) { "Here or Memory" }
        if (person.id in changing) return
        val landed = generation
        val read = whileChanging(person.id) {
            ChiefAccessApi(api.tools).applyToAll(person.id, "chief", level, false)
        }
        if (landed != generation) return
        // Shows the failure, else what the plan said, else nothing.
        notice = read.failure?.message ?: read.value?.said
        load(api)
        checkInvariant()
    }

    /** Narrows the person to the space or makes them a member again; false when nothing changes. */
    suspend fun setSpaceOnly(
        api: ChiefApi,
        person: AccessPerson,
        narrowed: Boolean,
    ): Boolean {
        val level = if (narrowed) AccessLevel.SPACE_ONLY else AccessLevel.MEMBER
        // An unchanged level makes no call and returns false.
        if (person.level == level) return false
        return changePerson(api, person) { access -> access.setLevel(person.id, level) }
    }

    /** Turns a treatment cap on or off; a cap without an account can't be turned on. */
    suspend fun setCap(
        api: ChiefApi,
        person: AccessPerson,
        cap: TreatmentCap,
        allow: Boolean,
    ): Boolean {
        // A cap whose state is "no_account" may only be turned off.
        pre(cap.state != "no_account" || !allow) { "a cap with an account to be on" }
        return changePerson(api, person) { access -> access.setCap(person.id, cap.reach, allow) }
    }

    /** Runs one change to a person, keyed by their id; true when it went through. */
    suspend fun changePerson(
        api: ChiefApi,
        person: AccessPerson,
        call: suspend (ChiefAccessApi) -> Unit,
    ): Boolean {
        if (person.id in changing) return false
        val landed = generation
        val read = whileChanging(person.id) { call(ChiefAccessApi(api.tools)) }
        if (landed != generation) return false
        notice = read.failure?.message
        load(api)
        checkInvariant()
        return read.failure == null
    }

    /** Asks the same of the person in every space. */
    suspend fun askSame(api: ChiefApi, person: AccessPerson) =
        ChiefAccessApi(api.tools).askSame(person.id)

    /** Lets people in a switchable space ask the Chief, or stops them. */
    suspend fun setSpace(api: ChiefApi, space: AccessSpace, on: Boolean) {
        pre(space.switchable) { "a space with a switch" }
        if (space.id in changing) return
        val landed = generation
        val read = whileChanging(space.id) {
            ChiefAccessApi(api.tools).setSpace(space.id, on)
        }
        if (landed != generation) return
        notice =
            read.failure?.message
                ?: if (on) "People in ${space.name} can ask your Chief."
                else "People in ${space.name} can't ask your Chief now."
        load(api)
        checkInvariant()
    }

    /** The person whose page is open; setting one opens their page. */
    var person: AccessPerson?
        get() = (page as? PeoplePage.Person)?.let { open -> view?.value?.people?.firstOrNull { it.id == open.id } }
        set(value) { page = value?.let { PeoplePage.Person(it.id) } ?: PeoplePage.List }

    /** Reads the view again, after a change made elsewhere. */
    suspend fun reload(api: ChiefApi) = loadAccess(this, api)

    /** Sets the Chief's level in one space, and offers a tip when it changed. */
    suspend fun chooseLevel(api: ChiefApi, space: PersonSpace, level: String, tips: ManageTips, first: String) =
        applyChiefLevel(this, api, space, level, tips, first)

    /** Sets the Chief's level in every space shared with the person. */
    suspend fun changeEverySpace(api: ChiefApi, person: AccessPerson, level: String) = setEveryLevel(api, person, level)

    /** Asks the person for the same in return; the words to show for it. */
    suspend fun askMatch(api: ChiefApi, person: AccessPerson): String = askSame(api, person).said

    /** Asks about the person from the list; the words to show for it. */
    suspend fun askAbout(api: ChiefApi, person: AccessPerson): String = askMatch(api, person)

    /** Flips a treatment cap, and offers a tip when one was turned on. */
    suspend fun changeCap(api: ChiefApi, person: AccessPerson, cap: TreatmentCap, tips: ManageTips, first: String) {
        if (setCap(api, person, cap, !cap.on) && !cap.on) {
            tips.offer(Place.PEOPLE, ManageWords.sharePhrase(first, cap.label))
        }
    }

    /** Lets people in a space ask the Chief, or stops them. */
    suspend fun setCanAsk(api: ChiefApi, space: AccessSpace, on: Boolean) = setSpace(api, space, on)

    /** Forgets everything and outdates any work in flight. */
    fun reset() {
        // Every landed value captured before this no longer matches, so pending answers change
        // nothing.
        generation += 1
        view = null
        rules = null
        space = null
        page = PeoplePage.List
        // The old sets are replaced, not emptied in place; in-flight work sees the moved
        // generation and does not remove its id from the new set.
        revoking = emptySet()
        changing = emptySet()
        notice = null
        checkInvariant()
    }

    fun checkInvariant() {
        // When the view, its value or its grants are missing, each id passes through return@all
        // true, so any revoking set holds until a view with grants is loaded.
        invariant(revoking.all { id -> view?.value?.grants?.any { it.id == id } ?: return@all true }) {
            "only listed grants are revoked"
        }
        val space = space
        // A space id must be 1 to 200 characters when set.
        invariant(space == null || space.length in 1..200) { "a space is named by its id" }
    }
}
