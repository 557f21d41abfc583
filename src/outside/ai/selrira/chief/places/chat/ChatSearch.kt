package ai.selrira.chief.places.chat

// Left out of the build: ChatSearchSheet's inline field and hit list, a repeat of ChatSearchSheetContent,
// cut from ChatSearch.kt (ChatSearchSheet now draws ChatSearchSheetContent).
/*
        ChiefField(
            value = query,
            onValueChange = { words ->
                query = words
                pending?.cancel()
                pending = scope.launch {
                    if (words.isNotEmpty()) search.run(chat, words) else search.clear()
                }
            },
            placeholder = "Search messages",
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
        )
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            search.hits.forEach { hit ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) {
                            chat.openSearchHit(hit)
                            done()
                        }
                        .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = markedSnippet(hit),
                        style = ChiefType.ui.at(13.5f).text,
                        color = colors.text,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    ChiefText(subline(chat, hit), ChiefType.small, colors.textMuted, maxLines = 1)
                }
            }
        }
*/
