/*
 * Describes one app by name, package name and URL, with an optional icon string.
 */
package app.model

data class AppInfo(
    val name: String,
    val packageName: String,
    val url: String,
    val icon: String?
)
