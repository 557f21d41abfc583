package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.contract.pre

/**
 * Where you are among your projects.
 */
sealed class ProjectsRoute {
    class Add : ProjectsRoute()

    class Unfiled : ProjectsRoute()

    /** What Chief knows about you, not about a project. */
    class AboutYou : ProjectsRoute()

    class Settings : ProjectsRoute()

    /**
     * The key is checked on construction, so no route holds a malformed key. Each route is a
     * class, so two instances are never equal.
     */
    class Project(val key: String) : ProjectsRoute() {
        init { pre(ProjectKeys.isKey(key)) { "a project's page is named by its key" } }
    }
}
