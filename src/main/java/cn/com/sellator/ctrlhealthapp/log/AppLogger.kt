/*
 * Writes info-level logcat messages under one fixed tag, which tests filter on.
 */
package cn.com.sellator.ctrlhealthapp.log

import android.util.Log

object AppLogger {
    private const val TAG = "ChAppLogcat"

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
