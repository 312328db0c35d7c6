package connection

import android.content.Context
import android.net.ConnectivityManager

object ServerAddressChecker {
    /**
     * True when the PC at ip is this phone's gateway, i.e. the phone is on the PC's own hotspot
     * (its address then belongs to no shared Wi-Fi, so the connection is recorded as protocol 2).
     */
    fun isHotspotServer(context: Context, ip: String): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val links = cm?.getLinkProperties(cm.activeNetwork)
        links?.routes?.any { it.isDefaultRoute && it.gateway?.hostAddress == ip } == true
    } catch (e: Exception) {
        false
    }
}
