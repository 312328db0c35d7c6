package app.ui.transfer

import app.camera3.CloudUploadPrefs

/**
 * The cloud-upload settings with one switch set to [value]: kind 0 the USB auto-upload, any other
 * kind Wi-Fi only (SettingChangeCallback kinds 1 and 2 save through it).
 */
class ScopeUpdaterLambda(val value: Boolean, val kind: Int) : (CloudUploadPrefs) -> CloudUploadPrefs {
    override fun invoke(prefs: CloudUploadPrefs): CloudUploadPrefs =
        if (kind == 0) prefs.copy(usbAutoUploadToCloud = value) else prefs.copy(wifiOnly = value)
}
