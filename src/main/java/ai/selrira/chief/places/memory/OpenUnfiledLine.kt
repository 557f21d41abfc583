/*
 * Calls the model's openUnfiled with no arguments.
 */
package ai.selrira.chief.places.memory

suspend fun ProjectsModel.openUnfiledLine() = openUnfiled()
