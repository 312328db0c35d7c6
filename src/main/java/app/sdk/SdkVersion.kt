/*
 * Android version checks; the first use of the object adds levels 30, 31, 33 and 1000000 to
 * SdkLevelSet.instance.
 */
package app.sdk

import android.os.Build
import java.util.Locale

object SdkVersion {
    const val BASE: Int = 0

    init {
        val levels = SdkLevelSet.instance
        levels.add(30)
        levels.add(31)
        levels.add(33)
        levels.add(1000000)
    }

    /**
     * Release builds report REL and fail; preview builds compare codenames lexicographically,
     * ignoring case.
     */
    fun isCodenameAtLeast(codename: String): Boolean {
        val current = Build.VERSION.CODENAME
        if ("REL" == current) return false
        val locale = Locale.ROOT
        val currentUpper = current.uppercase(locale)
        val targetUpper = codename.uppercase(locale)
        return currentUpper.compareTo(targetUpper) >= 0
    }

    fun isAtLeastTiramisu(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        return if (sdk >= 33) {
            true
        } else {
            // On level 32, only a preview codename can pass.
            sdk >= 32 && isCodenameAtLeast("Tiramisu")
        }
    }
}
