package app.util

import android.os.Build
import java.util.Locale

/**
 * Runtime checks of the Android version.
 */
object BuildVersions {
    @JvmField
    val SDK_LEVEL_NONE = 0


    /**
     * Returns true on API 33 or later, and on API 32 builds whose codename is
     * "Tiramisu" or later.
     */
    @JvmStatic
    val isTiramisuOrLater: Boolean
        get() {
            // API 33 and above always pass, whatever the codename says.
            if (Build.VERSION.SDK_INT >= 33) {
                return true
            }
            // An API 32 build may be a preview of the next release, so its codename decides; below
            // 32 the result is always false.
            return if (Build.VERSION.SDK_INT >= 32) {
                isCodenameAtLeast("Tiramisu", Build.VERSION.CODENAME)
            } else {
                false
            }
        }

    /**
     * Check if `codeName` is the same as or after `name`
     * alphabetically, ignoring case.
     *
     *
     * If `codeName` is "REL" (a release build) then this returns false.
     *
     * @param name The code name to check against
     * @param codeName The codename of the build
     * @return true if `codeName` is not "REL" and is the same as or after
     * `name` alphabetically.
     */
    @JvmStatic
    fun isCodenameAtLeast(name: String, codeName: String): Boolean {
        // Compared exactly, so a lowercase "rel" falls through to the alphabetical check.
        if ("REL" == codeName) {
            // Release builds report "REL" instead of a codename.
            return false
        }
        // Locale.ROOT keeps uppercasing locale-independent; in a Turkish locale "i" would not
        // become "I".
        val upperCaseCodeName = codeName.uppercase(Locale.ROOT)
        val upperCaseName = name.uppercase(Locale.ROOT)
        // Plain string order: "UpsideDownCake" gives "UPSIDEDOWNCAKE" >= "TIRAMISU", true; "Sv2"
        // gives false.
        return upperCaseCodeName.compareTo(upperCaseName) >= 0
    }
}
