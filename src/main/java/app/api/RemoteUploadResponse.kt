/*
 * Carries an id and a folderId string; toString labels the latter folderid.
 */
package app.api

data class RemoteUploadResponse(
    val id: String,
    val folderId: String
) {
    override fun toString(): String {
        return "RemoteUploadResponse(id=$id, folderid=$folderId)"
    }
}
