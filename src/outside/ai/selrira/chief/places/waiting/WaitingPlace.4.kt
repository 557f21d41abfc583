package ai.selrira.chief.places.waiting

// Left out of the build: WaitingPlace's list from an older WaitingModel (HeldActions, OfferBoardCard,
// LoadingCard, EmptyCard, AllowedPanelIfAny, HeldGroup, model.offers/rememberHeld exist nowhere),
// cut from WaitingPlace.4.kt; WaitingPlace now draws WaitingPlaceContent, which matches WaitingModel.
/*
            HeldActions(model, api, counts, held, showHistory, { showHistory = it }, act, open)
            OfferBoardCard(model.offers)

            // A null list means not loaded yet; a count of zero means nothing is held.
            if (held == null) LoadingCard("Loading what's held")
            else if (held.count == 0) EmptyCard(WaitingWords.emptyTitle, WaitingWords.emptyBody)
            else {
            AllowedPanelIfAny(held.allowed)
            held.groups.forEachIndexed { index, group ->
                if (index > 0) Divider(modifier = Modifier.padding(horizontal = 4.dp))
                HeldGroup(group.label, group.items, act) {
                    scope.launch { model.rememberHeld(api, it, counts) }
                }
            }
            }
*/
