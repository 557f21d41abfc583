package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.post

/**
 * Split waiting rows into the ones the tray shows and the ones a quiet line counts.
 *
 * A folded row carries no news — every row with news is shown, whatever the order it arrived in.
 */
fun <T> quietFold(rows: List<T>, isNews: (T) -> Boolean): Pair<List<T>, List<T>> {
    val shown = ArrayList<T>()
    val folded = ArrayList<T>()
    var quiet = 0
    for (row in rows) {
        val news = isNews(row)
        // A news row is always shown and never takes up one of the five quiet places.
        if (news || quiet < 5) {
            shown.add(row)
            if (!news) {
                quiet++
            }
        } else {
            folded.add(row)
        }
    }
    // Folding a single row would spend a line to hide a line, so six quiet rows all show, while
    // seven show five and fold two.
    val out = if (folded.size < 2) {
        Pair(rows, emptyList()) // nothing is folded unless two or more rows would go
    } else {
        Pair(shown.toList(), folded.toList())
    }
    post(out.first.size + out.second.size == rows.size) { "every row once" }
    post(out.second.none { isNews(it) }) { "every row with news is shown" }
    post(
        out.second.isEmpty() ||
        out.first.count { !isNews(it) } <= 5
    ) { "at most five quiet rows shown" }
    post(
        out.second.isEmpty() ||
        out.second.size >= 2
    ) { "a fold of two or more" }
    return out
}
