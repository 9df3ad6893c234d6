/*
 * Reduces the device's Wi-Fi state to three values: DISABLED when the radio is off, otherwise
 * CONNECTED or DISCONNECTED according to the Wi-Fi network's info.
 */
package cn.com.sellator.ctrlhealthapp.network.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

object WifiStatusUtil {

    /** The name of each value is the reply the Dart side gets. */
    enum class WifiStatus { DISABLED, DISCONNECTED, CONNECTED }

    @Suppress("DEPRECATION")
    fun getWifiStatus(context: Context): WifiStatus {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Checked first, so a disabled radio reports DISABLED even while a Wi-Fi network still
        // shows connected.
        if (!wifiManager.isWifiEnabled) {
            return WifiStatus.DISABLED
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // getNetworkInfo(TYPE_WIFI) answers on every API level the bridge supports.
        return if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected == true) {
            WifiStatus.CONNECTED
        } else {
            // Also reached when there is no Wi-Fi network info at all, since a null isConnected is
            // not true.
            WifiStatus.DISCONNECTED
        }
    }
}
