/*
 * Exposes project calls on ChiefApi through one extension property.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/**
 * Every read builds a new ProjectsApi over this api's tools.
 */
val ChiefApi.projects: ProjectsApi
    get() = ProjectsApi(tools)
