/*
 * Handlers for a three-step flow that creates a new space, working on Compose state holders that
 * the caller owns and passes in; they change that state only through small getter and setter
 * helpers. Step navigation moves a shared MutableIntState up to 3 or back to 1, and calls the
 * finish or exit callback once it passes either end. Saving a review and creating a space both
 * parse the typed emails first and stop with an error message if any are bad. Only after that
 * check do they launch the model work in the model's scope. Text inputs are cut to fixed lengths
 * before they are stored.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.client.places.SpaceDraftView
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.OrgChoice
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.launch

/**
 * Clears any error, then goes back one step, or leaves the flow from the first step: at step 2 the
 * step becomes 1, and at step 1 it stays unchanged while onExit runs.
 */
fun stepBackOrExit(onExit: () -> Unit, error: MutableState<String?>, step: MutableIntState) {
    setError(error, null)
    if (currentStep(step) > 1) setCurrentStep(step, currentStep(step) - 1) else onExit()
}

/** Checks the typed emails and saves the current draft as a space review form. */
private fun saveSpaceReview(
    view: SpaceDraftView?,
    list: List<String>,
    org: WorkOrg?,
    model: SpacesModel,
    error: MutableState<String?>,
    emailsRaw: MutableState<String>,
    title: MutableState<String>,
    summary: MutableState<String>,
    place: MutableState<String?>,
    noteHidden: MutableState<Boolean>,
    audienceText: MutableState<String>,
    allDay: MutableState<Boolean>,
    publicFlag: MutableState<Boolean>,
) {
    setError(error, null)
    val typed = NewSpaceSteps.emailsOf(getEmailsRaw(emailsRaw))
    if (typed.bad.isNotEmpty()) {
        setError(error, NewSpaceSteps.badEmails(typed.bad))
        return
    }
    // A null view returns quietly, but only after the email check, so bad emails are still
    // reported when no view is present.
    view ?: return
    val form = SpaceReview.Form(
        title = getTitle(title),
        summary = getSummary(summary),
        place = if (isNoteHidden(noteHidden)) null else getPlace(place),
        linked = list,
        invitees = typed.emails,
        audience = getAudienceText(audienceText).split(",").filter { it.isNotEmpty() },
        allDay = isAllDay(allDay),
        isPublic = isPublic(publicFlag),
        organizationId = org?.id,
    )
    model.scope.launch { saveSpace(model, view, form) }
}

/**
 * Checks the typed emails, takes a new request key when the draft changed
 * and starts creating the space.
 */
private fun createSpace(
    org: WorkOrg?,
    model: SpacesModel,
    error: MutableState<String?>,
    emailsRaw: MutableState<String>,
    title: MutableState<String>,
    summary: MutableState<String>,
    place: MutableState<String?>,
    details: MutableState<String?>,
    lastSummary: MutableState<String?>,
    requestKey: MutableState<String?>,
    choice: OrgChoice,
    list: List<String>,
    model1: ChatModel,
    onCreated: (String) -> Unit,
    model2: SpaceSecurityModel,
    draftId: MutableState<String?>,
    draftVersion: MutableState<Int?>,
    busy: MutableState<Boolean>,
    draftRef: MutableState<String?>,
) {
    setError(error, null)
    val typed = NewSpaceSteps.emailsOf(getEmailsRaw(emailsRaw))
    if (typed.bad.isNotEmpty()) {
        setError(error, NewSpaceSteps.badEmails(typed.bad))
        return
    }
    val orgId = org?.id
    // Joins the trimmed title, the summary, the place, the details and the org id with newlines
    // into a fingerprint of the draft; missing values count as empty.
    val summary2 = listOf(
        getTitle(title).trim(),
        getSummary(summary).trim(),
        getPlace(place).orEmpty(),
        getDetails(details).orEmpty(),
        orgId.orEmpty(),
    ).joinToString("\n")
    // A new request key is taken only when the fingerprint differs from the last one, so repeated
    // submits of an unchanged draft reuse the key. Invitees and linked items are not in the
    // fingerprint, so changing only those keeps the old key.
    if (summary2 != getLastSummary(lastSummary)) {
        setRequestKey(requestKey, model.newRequestKey())
        setLastSummary(lastSummary, summary2)
    }
    model.scope.launch {
        submitNewSpace(
            model, orgId, choice, list, typed, model1, onCreated, model2, title, summary, requestKey,
            place, details, draftId, draftVersion, busy, error, draftRef,
        )
    }
}

private fun clearBusy(busy: MutableState<Boolean>) {
    setBusy(busy, false)
}

private fun onTitleChange(title: MutableState<String>, text: String) {
    // Titles longer than 80 characters are cut, so a 100-character paste keeps its first 80.
    setTitle(title, text.take(80))
}

private fun clearBusyOnDismiss(busy: MutableState<Boolean>) {
    setBusy(busy, false)
}

private fun loadDraft(draftId: MutableState<String?>, draftVersion: MutableState<Int?>, place: MutableState<String?>, error: MutableState<String?>, busy: MutableState<Boolean>, step: MutableIntState, sd: SecurityDraft) {
    // Takes the id and version from the loaded draft, clears the place, the error and the busy
    // flag, and jumps straight to step 3.
    setDraftId(draftId, sd.id); setDraftVersion(draftVersion, sd.version); setPlace(place, null); setError(error, null); setBusy(busy, false); setCurrentStep(step, 3)
}

private fun onTitleInput(title: MutableState<String>, text: String) {
    setTitle(title, text.take(80))
}

private fun onSummaryInput(summary: MutableState<String>, text: String) {
    setSummary(summary, text.take(1000))
}

private fun onOrgPicked(draftOrg: MutableState<String?>, org: WorkOrg) {
    setOrgId(draftOrg, org.id)
}

private fun onKindChanged(kind: MutableState<String>, text: String) {
    setKind(kind, text)
}

private fun closeAndWrite(model: SpaceSecurityModel, draftRef: MutableState<String?>, kind: MutableState<String>, title: MutableState<String>, summary: MutableState<String>, busy: MutableState<Boolean>, ) {
    // Closes the current talk and forgets the draft reference before writing a fresh request with
    // no reference, then marks the screen busy until a handler such as clearBusy resets it.
    model.closeTalk(); setDraftRef(draftRef, null); model.write(null, getKind(kind), getTitle(title), getSummary(summary)); setBusy(busy, true)
}

private fun markBusy(busy: MutableState<Boolean>) {
    setBusy(busy, true)
}

private fun onPromptChange(prompt: MutableState<String>, text: String) {
    setPrompt(prompt, text)
}

private fun onStatusChanged(status: MutableState<String?>, value: String?) {
    setStatusText(status, value)
}

private fun clearPlaceAndHideNote(place: MutableState<String?>, noteHidden: MutableState<Boolean>, ) {
    setPlace(place, null); setNoteHidden(noteHidden, true)
}

private fun onAllDayChanged(allDay: MutableState<Boolean>, checked: Boolean) {
    setAllDay(allDay, checked)
}

private fun onPublicChanged(publicFlag: MutableState<Boolean>, checked: Boolean) {
    setPublic(publicFlag, checked)
}

private fun onSubtitleChanged(subtitle: MutableState<String>, text: String) {
    setSubtitle(subtitle, text.take(120))
}

private fun toggleAudience(selected: List<String>, option: String, audienceText: MutableState<String>, checked: Boolean, ) {
    // Rebuilds the comma-joined audience text from the current selection: with [a, b], checking c
    // gives "a,b,c" and unchecking b gives "a". distinct keeps an option from being listed twice.
    setAudienceText(audienceText, (if (checked) selected + option else selected - option).distinct().joinToString(","))
}

private fun onEmailsChanged(emailsRaw: MutableState<String>, text: String) {
    setEmailsRaw(emailsRaw, text.take(4000))
}

private fun advanceStep(error: MutableState<String?>, step: MutableIntState) {
    // Clears the error before moving forward so a message from the previous step does not carry
    // over.
    setError(error, null); setCurrentStep(step, currentStep(step) + 1)
}

fun nextStepOrFinish(onFinish: () -> Unit, step: MutableIntState, error: MutableState<String?>, ) {
    // Steps 1 and 2 advance; at step 3 or above the step is left unchanged and onFinish runs.
    if (currentStep(step) < 3) advanceStep(error, step) else onFinish()
}

private fun composerSaysText() = "the composer says what it does"

private fun newTalkState() = mutableStateOf("")

private fun retryTalk(model: SpaceSecurityModel, s: String, s1: String) {
    model.retry(s, s1)
}

private fun onTalkChanged(talk: MutableState<String>, text: String) {
    setTalkText(talk, text)
}

private fun sendTalk(model: SpaceSecurityModel, s: String, s1: String, s2: String, talk: MutableState<String>, ) {
    // The typed talk text is written as the second argument, and the input is emptied only after
    // write has been called.
    model.write(s, talk.value, s1, s2); setTalkText(talk, "")
}

private fun chiefSaysDescription() = "Chief says something"

// Leaves the semantics empty.
private fun emptySemantics(it: SemanticsPropertyReceiver) {
}
