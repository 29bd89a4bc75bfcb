package app.drararen

/**
 * Delegates to linkResolver, returning its Result unchanged.
 */
internal suspend fun DrararenFilesFragment.extractLink(fileId: String, baseUrl: String): Result<String> =
    linkResolver!!.fetchVideoUrlInBackground(fileId, baseUrl)
