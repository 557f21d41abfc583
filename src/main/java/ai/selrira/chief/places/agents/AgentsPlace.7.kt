package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// ---------------------------------------------------------------------------
// Sections
// ---------------------------------------------------------------------------

/**
 * Connected apps & tools: connected rows inline, apps not seen recently folded behind a count,
 * Connect at the right. Phones are kept out of the app list — a slim "Devices ›" summary points
 * at the Devices Place instead.
 */
@Composable
fun AppsSection(
    overview: AgentsOverview,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    scope: CoroutineScope,
) {
    val colors = Chief.colors
    // The fold starts collapsed, and the fold row's callback flips this flag.
    val showNotSeen = remember { mutableStateOf(false) }

    // Devices are read for the Devices-Place summary only — never interleaved with apps.
    val phones = (overview.apps + overview.notSeen).filter { it.kind == RowKind.PHONE }.distinctBy { it.ref }
    // Phones and rows the model holds back stay out of the app list.
    val apps = overview.apps.filter { it.kind != RowKind.PHONE && !model.holds.hides(it.ref) }
    // Uses the same filter as the connected list, so the fold count always equals the rows it
    // expands to.
    val notSeenApps = overview.notSeen.filter { it.kind != RowKind.PHONE && !model.holds.hides(it.ref) }

    // Order is fixed: connected rows, then the fold marker, then the not-seen rows only while
    // expanded. With 3 apps and 2 not seen, that is 4 items collapsed and 6 expanded.
    val items = buildList {
        apps.forEach { add(AppItem.Row(it)) }
        // The fold shows whenever anything is not seen, even while collapsed, and counts only the
        // filtered rows it would reveal.
        if (notSeenApps.isNotEmpty()) add(AppItem.Fold(notSeenApps.size))
        if (showNotSeen.value) notSeenApps.forEach { add(AppItem.Row(it, notSeen = true)) }
    }
    // With no apps at all, the whole section, including "+ Connect", is left out; the devices
    // summary below can still show.
    if (items.isNotEmpty()) {
        ManageSection(
            title = "Connected apps & tools",
            actions = {
                ManageLink("+ Connect", onClick = { model.push(AgentsRoute.AddApp()) })
            },
        ) {
            ManageList(items, itemKey = { it.key }) { item ->
                AppItemContent(item, model, api, links, scope, showNotSeen)
            }
        }
    }
    // The slim Devices summary: names the devices, hands off to the Devices Place.
    if (phones.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // The weight lets the names take the leftover width, keeping the Devices link at the
            // right edge.
            ChiefText(
                AgentsListWords.devices(phones.map { it.name }),
                ChiefType.small,
                colors.textSecondary,
                Modifier.weight(1f),
            )
            ManageLink("Devices ›", onClick = { openDevicesSettings(links) })
        }
    }
}

@Composable
fun NotHerePage(
    words: String,
    back: () -> Unit,
) {
    // An empty message is rejected, because it is the only text telling the user what went
    // missing.
    pre(words.isNotEmpty()) { "message names the missing agent" }
    val colors = Chief.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        AgentPageHeader("Agents", null, onBack = back)
        Column(
            modifier = Modifier.padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.Top,
        ) {
            EmptyState(
                icon = ChiefIcon.AGENT,
                title = "Not here anymore",
                message = words,
            )
        }
    }
}
