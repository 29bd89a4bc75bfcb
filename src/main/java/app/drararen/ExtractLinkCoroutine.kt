package app.drararen

/**
 * Delegates to drararenExtractor, returning its Result unchanged.
 */
internal suspend fun DrararenFilesFragment.extractLink(login: String, key: String): Result<String> =
    drararenExtractor.resolve(login, key)
