package ai.selrira.chief.places.collaboration

/** The bridge's ulid and item vocabularies — every identifier crossing this line is asserted at the line. */
object WorkingViewsIds {
    /**
     * Crockford base32 in upper case, which leaves out I, L, O and U, at exactly 26 characters.
     */
    val space = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")
    /**
     * A lowercase 8-4-4-4-12 UUID, optionally prefixed with "context:".
     */
    val item = Regex("^(context:)?[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /**
     * Zoom levels as one pattern: a `day:`, a `space:`, or a `band:` whose handle is a
     * ulid, a bare id, or an `<id>/<id>/<role>` path.
     */
    val zoom = Regex("^(day:\\d{4}-\\d{2}-\\d{2}|space:[0-9A-HJKMNP-TV-Z]{26}|band:([0-9A-HJKMNP-TV-Z]{26}|[0-9a-f-]{36}(/[0-9a-f-]{36}/(chief|session|agent))?))$")
}
