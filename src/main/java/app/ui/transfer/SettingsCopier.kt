/*
 * Returns a copy of the prefs with flag stored in usbAutoUploadToCloud when mode is 0, otherwise
 * in wifiOnly.
 */
package app.ui.transfer

import app.camera3.CloudUploadPrefs

internal class SettingsCopier(private val flag: Boolean, private val mode: Int) :
    Function1<CloudUploadPrefs, CloudUploadPrefs> {
    override fun invoke(it: CloudUploadPrefs): CloudUploadPrefs {
        return when (mode) {
            0 -> it.copy(usbAutoUploadToCloud = flag)
            else -> it.copy(wifiOnly = flag)
        }
    }
}
