package app.model

data class AppSettings(
    val developerUrl: String?,
    val websiteUrl: String?,
    val adFrequency: Int,
    val apps: List<AppInfo>
) {
    /**
     * Returns the url of the first app with a matching packageName, or null if none matches or
     * apps is empty.
     */
    fun findAppUrl(packageName: String): String? {
        return apps.find { it.packageName == packageName }?.url
    }
}
