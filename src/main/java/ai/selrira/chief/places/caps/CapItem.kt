package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CallableCap
import ai.selrira.chief.client.places.CapSummary
import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.client.places.HeldCap
import ai.selrira.chief.client.places.RowOrg
import java.net.URI
import java.time.Instant

/**
 * One row of the caps list: a cap the person made, or one someone gave them that Chief keeps.
 * [id] keys the row; a made cap is named by [capId], a kept one by [heldId].
 */
data class CapItem(
    val id: String,
    val kind: Kind,
    val capId: String?,
    val heldId: String?,
    val title: String,
    val state: CapState,
    /** Whom a made cap is for, or where a kept cap's link points. */
    val who: String?,
    val goal: String?,
    val madeBy: String?,
    val givenTo: List<String>,
    /** A live made cap given to no one alone is handed over by its link. */
    val byLink: Boolean,
    /** A kept cap's link. */
    val link: String?,
    val favorite: Boolean,
    val expiresAt: Instant?,
    val keptAt: Instant?,
    val turnsLeft: Int?,
    val uses: Int?,
    val org: RowOrg?,
    val abilities: List<CapAbility>,
) {
    enum class Kind { MADE, HELD }

    companion object {
        /** A cap the person made, with what its callable entry adds: limits, org and operations. */
        fun made(cap: CapSummary, callable: CallableCap?, now: Instant): CapItem {
            val title = cap.title ?: cap.label ?: cap.handle ?: "A cap"
            val expiresAt = cap.expiryDate ?: callable?.expiresAt?.let(CapsTime::iso)
            val state = CapState.of(cap.state, expiresAt, callable?.turnsLeft, now)
            return CapItem(
                id = "cap:${cap.capId}",
                kind = Kind.MADE,
                capId = cap.capId,
                heldId = null,
                title = title,
                state = state,
                who = cap.givenTo.joinToString("; ").ifEmpty { null },
                goal = cap.goal,
                madeBy = cap.madeBy,
                givenTo = cap.givenTo,
                byLink = cap.givenTo.isEmpty() && state.isLive(),
                link = null,
                favorite = cap.favorite,
                expiresAt = expiresAt,
                keptAt = null,
                turnsLeft = callable?.turnsLeft,
                uses = cap.uses,
                org = callable?.org,
                abilities = callable?.operations.orEmpty().map { CapAbility.of(it, title) },
            )
        }

        /** A cap someone gave the person, kept by its link. */
        fun held(grant: HeldCap): CapItem = CapItem(
            id = "held:${grant.heldId}",
            kind = Kind.HELD,
            capId = null,
            heldId = grant.heldId,
            title = grant.label.ifEmpty { "A cap" },
            state = CapState.LIVE,
            who = grant.url?.let { url -> runCatching { URI(url).host }.getOrNull() },
            goal = null,
            madeBy = grant.addedBy,
            givenTo = emptyList(),
            byLink = false,
            link = grant.url,
            favorite = false,
            expiresAt = null,
            keptAt = CapsTime.iso(grant.createdAt ?: grant.at),
            turnsLeft = null,
            uses = null,
            org = null,
            abilities = emptyList(),
        )

        /** A cap the directory lists that the cap list did not: its title, state and favorite. */
        fun listed(cap: DirectoryCap, now: Instant): CapItem {
            val state = CapState.of(cap.state, null, null, now)
            return CapItem(
                id = "cap:${cap.capId}",
                kind = Kind.MADE,
                capId = cap.capId,
                heldId = null,
                title = cap.title,
                state = state,
                who = null,
                goal = null,
                madeBy = null,
                givenTo = emptyList(),
                byLink = state.isLive(),
                link = null,
                favorite = cap.favorite,
                expiresAt = null,
                keptAt = null,
                turnsLeft = null,
                uses = null,
                org = null,
                abilities = emptyList(),
            )
        }
    }
}
