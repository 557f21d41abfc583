package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The menu, the swipes, and the posture a choice takes, derived from the card.
 *
 *  - the menu holds up to seven items: the Opens first, then the Allows and the
 *    answers, then Later, Dismiss and Deny; with a Restore, only the Opens and
 *    the Restore
 *  - a swipe is an Allow, a Later, a Deny or a Dismiss, and never an Open, an
 *    Answer or a Restore
 *  - nothing allows from the phone without the server's hold
 */
object WaitingActs {
    /** The options of a card answer that mean yes and no. */
    val YESES = setOf("once", "task", "hour", "standing", "trust", "allow", "approve")
    val NOES = setOf("deny", "decline")

    /** The menu for an item's actions, up to seven items less what the row adds. */
    fun menu(actions: List<WaitingAction>?, rows: Int): List<Item> {
        // The row can add at most one item, a Restore, so room is seven or six.
        pre(rows >= 0 && rows < 2) { "room for Restore at most" }
        val room = 7 - rows
        val acts = offered(actions)
        // The offered Opens, or the universal Open when there are none.
        var opens: List<Item> = acts.filter { it.second == WaitingAct.OPEN }.map { Item.Act(it.first, WaitingAct.OPEN) }
            .ifEmpty { listOf(Item.Open) }
        val restore = acts.firstOrNull { it.second == WaitingAct.UNDO }
        val groups: List<Item>
        if (restore != null) {
            // With a Restore, the menu is the Opens and the Restore alone.
            groups = opens.take(room - 1) + Item.Rule + Item.Act(restore.first, WaitingAct.UNDO)
        } else {
            // Primary Allows first; when over room, drop the answers, then all but one
            // Allow, then all but one Open, then the rest.
            var allow = acts.filter { it.second == WaitingAct.ALLOW }
                .sortedBy { if (it.first.style == WaitingAction.Style.PRIMARY) 0 else 1 }
            var answer = acts.filter { it.second == WaitingAct.ANSWER }
            var rest = listOf(WaitingAct.LATER, WaitingAct.DISMISS, WaitingAct.DENY).flatMap { a -> acts.filter { it.second == a } }
            fun width() = allow.size + answer.size + opens.size + rest.size
            // Trim order: with room 7, three Opens, three Allows, two answers and two of the rest
            // make ten; the answers go (eight), then one Allow (seven), which fits.
            while (width() > room && answer.isNotEmpty()) answer = answer.dropLast(1)
            // At least one Allow stays, which keeps the yes the menu must show.
            while (width() > room && allow.size > 1) allow = allow.dropLast(1)
            // At least one Open stays, so the menu always starts with an Open.
            while (width() > room && opens.size > 1) opens = opens.dropLast(1)
            // Rest is Later, Dismiss, Deny in that order, so Deny is dropped first.
            while (width() > room && rest.isNotEmpty()) rest = rest.dropLast(1)
            val up = allow.map { Item.Act(it.first, it.second) } + answer.map { Item.Act(it.first, it.second) }
            val down = rest.map { Item.Act(it.first, it.second) }
            // A hairline is added only before a non-empty group, and the Opens are never empty, so
            // no hairline leads, trails or doubles.
            groups = opens + (if (up.isEmpty()) emptyList() else listOf(Item.Rule) + up) +
                (if (down.isEmpty()) emptyList() else listOf(Item.Rule) + down)
        }
        fun isOpen(item: Item) = item is Item.Open || (item is Item.Act && item.act == WaitingAct.OPEN)
        val shown = groups.filterIsInstance<Item.Act>()
        val menu = groups.filter { it !is Item.Rule }
        post(menu.size <= room) { "at most seven items, with what the row adds" }
        post(menu.firstOrNull()?.let { open ->
            isOpen(open) && menu.dropWhile { isOpen(it) }.none { isOpen(it) }
        } ?: false) { "Opens first, and only there" }
        post(groups.first() !is Item.Rule && groups.last() !is Item.Rule &&
            groups.zipWithNext().none { it.first is Item.Rule && it.second is Item.Rule }) { "a hairline only between items" }
        // If the item offers an Allow, the menu shows one.
        val showsYes = restore != null || acts.isEmpty() || acts.none { it.second == WaitingAct.ALLOW } ||
            shown.any { it.act == WaitingAct.ALLOW }
        post(showsYes) { "a yes when the row offers one" }
        post(shown.all { it.action in (actions ?: emptyList()) }) { "the row's own actions" }
        return groups
    }

    sealed class Item {
        /** An action the server offered. */
        class Act(val action: WaitingAction, val act: WaitingAct) : Item()
        /** The Open shown when the server offers none. */
        object Open : Item()
        /** A hairline between groups. */
        object Rule : Item()
    }

    /** The swipes, at most two: an Allow or a Later for one side, a Deny or a Dismiss for the other. */
    fun swipes(actions: List<WaitingAction>?): List<Pair<WaitingAction, WaitingAct>> {
        val acts = offered(actions)
        // A row with a Restore offers no swipes.
        if (acts.any { it.second == WaitingAct.UNDO }) return emptyList()
        fun first(act: WaitingAct) = acts.firstOrNull { it.second == act }
        // One slot takes the first primary Allow, else the first Allow, else the first Later; the
        // other takes Deny, else Dismiss.
        val swipes = listOfNotNull(
            acts.filter { it.second == WaitingAct.ALLOW }.minByOrNull { if (it.first.style == WaitingAction.Style.PRIMARY) 0 else 1 }
                ?: first(WaitingAct.LATER),
            first(WaitingAct.DENY) ?: first(WaitingAct.DISMISS)
        )
        post(swipes.size <= 2 && swipes.none { it.second == WaitingAct.UNDO || it.second == WaitingAct.OPEN || it.second == WaitingAct.ANSWER }) {
            "at most two, each an Allow, Later, Deny or Dismiss"
        }
        return swipes
    }

    /** The short words a swipe shows for one of these actions. */
    fun swipeWords(action: WaitingAction, act: WaitingAct): String {
        // Labels of ten characters or fewer pass unchanged; longer ones become a fixed word, or
        // the first ten characters for other postures.
        val label = if (action.label.length <= 10) action.label else when (act) {
            WaitingAct.ALLOW -> "Allow"; WaitingAct.DENY -> "Deny"; WaitingAct.LATER -> "Snooze"; WaitingAct.DISMISS -> "Dismiss"
            else -> action.label.take(10)
        }
        check(ContractKind.POSTCONDITION, label.isNotEmpty() && label.length <= 10) { "short words" }
        return label
    }

    /** A string field of the action's tool input, if there is one. */
    fun field(action: WaitingAction, key: String): String? =
        (action.tool?.input?.get(key) as? JsonPrimitive)?.contentOrNull

    /** Whether the action is a yes to an approval or a card answer. */
    fun allows(action: WaitingAction): Boolean {
        val name = action.tool?.name
        return (name == "chief_approval_decide" && field(action, "decision") == "allow") ||
            (name == "chief_card_answer" && YESES.contains(field(action, "option")))
    }

    /**
     * Branch order matters: an undo id wins over an open, an open over the hold, and a yes or
     * choice without the hold is dropped before it could match Deny or fall through to Answer.
     */
    fun of(action: WaitingAction): WaitingAct? {
        val name = action.tool?.name
        val act = when {
            action.id == "undo" -> WaitingAct.UNDO
            action.open != null -> WaitingAct.OPEN
            // Allows from the phone only with the server's hold, and only the way it offers.
            action.holdable -> WaitingAct.ALLOW
            // A yes or a choice the server does not hold gets no posture, so it is never offered
            // from the phone.
            allows(action) || action.choice != null -> null
            action.id == "deny" ||
                (name == "chief_card_answer" && NOES.contains(field(action, "option"))) -> WaitingAct.DENY
            name == "chief_card_act" && field(action, "action") == "snooze" -> WaitingAct.LATER
            name == "chief_card_act" && field(action, "action") == "dismiss" -> WaitingAct.DISMISS
            action.tool != null -> WaitingAct.ANSWER
            else -> null
        }
        post(act != WaitingAct.ALLOW || action.holdable) { "an Allow is held by the server" }
        // Never an Allow without the server's hold.
        post(act == null || act == WaitingAct.ALLOW || act == WaitingAct.UNDO || !allows(action)) { "nothing else allows without the server's hold" }
        return act
    }

    /**
     * The actions a card offers, in the server's own order, keeping their posture;
     * those marked as more only when they are a Later or a Dismiss.
     */
    fun offered(actions: List<WaitingAction>?): List<Pair<WaitingAction, WaitingAct>> {
        // Actions marked as more survive only as a Later or a Dismiss.
        val offered = (actions ?: emptyList()).mapNotNull { action -> of(action)?.let { action to it } }
            .filter { (action, act) -> !action.more || act == WaitingAct.LATER || act == WaitingAct.DISMISS }
        // Never an action of another item.
        check(ContractKind.POSTCONDITION, offered.all { it.first in (actions ?: emptyList()) }) { "only the item's own actions" }
        return offered
    }
}
