/*
 * Settings with optional links, an ad frequency defaulting to 3, and app entries.
 */
package app.model

data class AppSettings(
    val developerUrl: String? = null,
    val websiteUrl: String? = null,
    val adFrequency: Int = 3,
    val apps: List<AppInfo> = emptyList()
) {
    /**
     * The first exact packageName match wins; null when no app matches.
     */
    fun findAppUrl(packageName: String): String? {
        return apps.find { it.packageName == packageName }?.url
    }
}
