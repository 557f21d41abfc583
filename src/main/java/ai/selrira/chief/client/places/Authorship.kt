package ai.selrira.chief.client.places

/**
 * Where something came from, as shown to the person. The sealed type means every place must
 * name one of these cases.
 */
sealed class Authorship {
    object Original : Authorship()

    object Agent : Authorship()

    /**
     * The only case that carries data; each other case is one shared object.
     */
    class Someone(val who: String) : Authorship()

    object View : Authorship()

    object Yours : Authorship()
}
