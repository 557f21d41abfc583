package ai.selrira.chief.places.memory

import ai.selrira.chief.shell.Place

/** The two entries MemoryPlace serves: the Memory tab and the Projects tab. */
enum class MemoryPart(val place: Place) {
    MEMORY(Place.MEMORY),
    PROJECTS(Place.PROJECTS),
}

/** What a memory search answers from: what Chief remembers, or the originals holding the words. */
enum class MemorySearchKind(val title: String) {
    REMEMBERED("Remembered"),
    ORIGINALS("Originals"),
}

/** The colouring of a MemoryNote. */
enum class MemoryNoteTone { PLAIN, WARN, BAD, INFO }

/** The colouring of a flash line on the Projects pages. */
enum class FlashTone { OK, WARN, BAD, INFO }

/** What a finished project action came to (ProjectWords.doneWords). */
enum class DoneCode { TRACKED, TRACKED_REPOSITORY, ADDED, LINKED, FINISHED_BEFORE, DISMISSED }
