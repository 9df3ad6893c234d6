/*
 * Exposes native Android actions to the Flutter side over the "flutter.io/UTILS" method channel.
 * One handler maps each method name to a settings-screen launch, a toast, a status query or a
 * notification-channel change, and replies through the channel's Result. Building the bridge
 * registers it as the channel's handler, so it must be constructed with the messenger before Dart
 * calls arrive. Channel work goes through the system NotificationManager. Channels read back from
 * it are copies, so edits take effect only when passed back to createNotificationChannel.
 */
package cn.com.sellator.ctrlhealthapp.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast
import cn.com.sellator.ctrlhealthapp.log.AppLogger
import cn.com.sellator.ctrlhealthapp.network.wifi.WifiStatusUtil
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Every intent, toast, package name, uid and system service below comes from the one Activity
 * passed in.
 */
class NotificationBridge(messenger: BinaryMessenger, context: Activity) : MethodChannel.MethodCallHandler {

    private val activity: Activity = context

    /**
     * The Dart side must open a channel under exactly this name, or its calls never reach this
     * handler.
     */
    private val methodChannel = MethodChannel(messenger, "flutter.io/UTILS")

    init {
        // Registration happens in the constructor, so the bridge answers calls as soon as it
        // exists, with no separate start step.
        methodChannel.setMethodCallHandler(this)
    }


    /**
     * Dispatches on call.method. Fire-and-forget actions reply null, queries reply a string, and
     * unknown names show a toast and then reply notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "backToTask" -> {
                // With false, the task is moved only when this activity is the task root. "yes" is
                // replied either way.
                activity.moveTaskToBack(false)
                result.success("yes")
            }
            "goAppShop" -> {
                val appPackageName = activity.packageName
                // An empty store package lets any app that handles market links open the listing.
                openMarket(activity, appPackageName, "")
                result.success(null)
            }
            "huaweidefaultchannelsettings" -> {
                // Below API 23 this branch does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                } else {
                    val intent: Intent
                    // From API 26 this opens the settings of the single channel
                    // "cn.com.sellator.ctrlhealthapp". API 23–25 has no channels, so the app
                    // details screen is shown instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "cn.com.sellator.ctrlhealthapp")
                    } else {
                        intent = createAppDetailsIntent();
                    }
                    activity.startActivity(intent);
                    result.success("跳转渠道华为服药提醒成功");
                }
            }
            "JPush_3_7" -> {
                // Channel settings screens exist only from API 26, so nothing happens on older
                // versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                } else {
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "JPush_3_7")
                    activity.startActivity(intent);
                    result.success("跳转渠道JPush_3_7成功");
                }
            }
            "getWifiStatus" -> {
                // Replies with the name of the status that WifiStatusUtil returns, not the object
                // itself.
                result.success(WifiStatusUtil.getWifiStatus(activity).name)
            }
            "getListenNotificationPermission" -> {
                // "yes" when this app is among the enabled notification listeners, a ':'-separated list.
                val listeners = Settings.Secure.getString(activity.contentResolver, "enabled_notification_listeners")
                // A null setting leaves enabled null, which is reported as "no". Entries that fail
                // to unflatten compare as null and never match.
                val enabled = listeners?.split(":")
                    ?.any { ComponentName.unflattenFromString(it)?.packageName == activity.packageName }
                result.success(if (enabled == true) "yes" else "no")
            }
            "openListenNotificationSettings" -> {
                openListenNotificationSettings()
                result.success(null)
            }
            "openWifiSettings" -> {
                openWifiSettings()
                result.success(null)
            }
            "toast" -> {
                showToast(call)
                result.success(null)
            }
            "SettingNotification" -> {
                // From API 26 this opens the app's notification settings. API 21–25 opens the app
                // details screen with the "app_package" and "app_uid" extras.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent().apply {
                        action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        putExtra("app_uid", activity.applicationInfo.uid)
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        putExtra("app_package", activity.packageName)
                        putExtra("app_uid", activity.applicationInfo.uid)
                    }
                } else {
                    ""
                }
                activity.startActivity(intent as Intent?)
                result.success(null)
            }
            "goSettingLocationServices" -> {
                // Opens the system location-source screen, with no version check.
                val intent = Intent().apply {
                    action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                }
                activity.startActivity(intent)
                result.success(null)
            }
            "getJPUSHChannelName" -> {
                // Replies with the JPUSH_CHANNEL manifest meta-data value, or with an empty string
                // when the package lookup fails.
                result.success(getJpushChannel(activity))

            }
            "hotfixCheck" -> {
                // Replies null without doing any work.
                result.success(null)
            }
            "getNotificationChannels" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return
                } else {
                    // The list's toString gives a bracketed, comma-separated dump of each channel.
                    // The dump is logged and returned unchanged.
                    val channelInfo = getNotificationChannels(activity).toString()
                    AppLogger.log(channelInfo)
                    result.success(channelInfo)
                }

            }
            "getNotificationChannelAndRename" -> {
                // Arguments must be a list of [channel id, new name]. The cast runs before the
                // version check, so a non-list argument throws on any API level.
                val arguments = call.arguments as List<*>
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return
                } else {
                    with(arguments) {
                        // An unknown id yields null. The apply block then skips the rename, and
                        // null.toString() sends the text "null" back to Dart.
                        val channelInfo =
                            getNotificationChannel(activity, get(0) as String)
                                .apply {
                                    if (this != null) {
                                        name = get(1) as CharSequence?
                                        // The channel read above is a copy; the new name is saved by handing it back.
                                        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                                            .createNotificationChannel(this)
                                    }
                                }.toString()
                        result.success(channelInfo)
                    }
                }
            }
            "addNotificationChannel" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return
                } else {
                    // Creates or updates "ctrlhealthapp_normal_push". For an id that already
                    // exists, Android updates only the name and description, so the lights,
                    // vibration and bubble settings are not reapplied.
                    createChannel(activity, "ctrlhealthapp_normal_push", "消息推送", NotificationManager.IMPORTANCE_MAX)
                    result.success(null)
                }
            }
            "addJPushNotificationChannel" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return
                } else {
                    // Same as above, for the "JPush_3_7" channel that the "JPush_3_7" settings
                    // branch opens.
                    createChannel(activity, "JPush_3_7", "检测记录", NotificationManager.IMPORTANCE_MAX)
                    result.success(null)
                }
            }
            "changeHuaweiNormalNotification" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return
                } else {
                    // Takes the first channel whose id contains "com.huawei.android.pushagent".
                    // The match is by substring, so only the earliest matching id is changed.
                    val huawei = getNotificationChannels(activity)
                        ?.find { it.id.contains("com.huawei.android.pushagent") }
                    if (huawei != null) {
                        // The matched channel is deleted and then created again under the same id
                        // with default importance. Android restores a deleted id's old settings and
                        // lets an app only lower importance, so success is logged only when the
                        // channel reads back at default importance.
                        val nm =
                            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.deleteNotificationChannel(huawei.id)
                        huawei.importance = NotificationManager.IMPORTANCE_DEFAULT
                        AppLogger.log(huawei.toString())
                        nm.createNotificationChannel(huawei)
                        val changed =
                            nm.getNotificationChannel(huawei.id)?.importance == NotificationManager.IMPORTANCE_DEFAULT
                        AppLogger.log(if (changed) "华为渠道修改成功" else "华为渠道修改失败")
                    } else {
                        AppLogger.log("华为渠道为空")

                    }
                    // Replies null whether the channel was missing, changed or unchanged. The
                    // outcome shows only in the log.
                    result.success(null)

                }
            }
            "deleteHuaweiNormalNotification" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return
                } else {
                    val huawei = getNotificationChannels(activity)
                        ?.find { it.id.contains("com.huawei.android.pushagent") }
                    if (huawei != null) {
                        val nm =
                            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Only the matched channel is removed. Notifications posted later to that
                        // id have no channel until it is created again.
                        nm.deleteNotificationChannel(huawei.id)

                        AppLogger.log("华为渠道删除成功")


                    } else {
                        AppLogger.log("华为渠道为空")

                    }
                    result.success(null)

                }
            }

            else -> {
                // The fallback toast shows the call's "msg" argument, or the fixed default text,
                // before the notImplemented reply.
                showToast(call)

                result.notImplemented()
            }
        }
    }

    /**
     * Used only on API 23–25, where per-channel settings do not exist.
     */
    private fun createAppDetailsIntent(): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.putExtra("app_package", activity.packageName)
        intent.putExtra("app_uid", activity.applicationInfo.uid)
        return intent
    }

    private fun showToast(call: MethodCall) {
        // A missing "msg" key or null arguments fall back to the fixed text, so a toast is always
        // shown.
        val toast = Toast.makeText(activity, call.argument<String>("msg") ?: "未知错误", Toast.LENGTH_SHORT)
        toast.show()

    }

    private fun openWifiSettings() {
        try {
            // Both branches build the same intent. Failures such as no matching settings activity
            // are printed and swallowed, so the caller still replies success.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent(Settings.ACTION_WIFI_SETTINGS)
            } else {
                Intent(Settings.ACTION_WIFI_SETTINGS)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openListenNotificationSettings() {
        try {
            // Same pattern as the Wi-Fi screen: one intent on every version, and a failed launch
            // is only printed.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            } else {
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun openMarket(context: Context, packageName: String, channelName: String = "") {
        if (TextUtils.isEmpty(packageName)) {
            return
        }
        try {
            val uri = Uri.parse("market://details?id=$packageName")

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                if (!TextUtils.isEmpty(channelName)) {
                    setPackage(channelName)
                }
            }
            //添加flag解决Calling startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

        } catch (e: Exception) {
            // 指定的应用商店不可用时，不限定商店重试一次
            if (!TextUtils.isEmpty(channelName)) {
                // The retry passes no store, so it cannot recurse again. A failure with no store
                // named is dropped silently.
                openMarket(context, packageName)
            }

        }
    }

    /**
     * Returns null only when context is null. Otherwise it returns the manager's current list of
     * this app's channels, which may be empty.
     */
    fun getNotificationChannels(context: Context?): List<NotificationChannel>? {
        if (null == context) {
            println("ChAppLogcat" + "customMessageChannel context is null")
            return null
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannels = notificationManager.notificationChannels
        notificationChannels.firstOrNull()?.importance = NotificationManager.IMPORTANCE_HIGH

        return notificationManager.notificationChannels
    }


    /**
     * Needs API 26, where NotificationChannel exists, so every caller checks the version first. A
     * null context only prints and returns.
     */
    fun createChannel(context: Context?, id: String?, name: String?, level: Int) {
        if (null == context) {
            println("ChAppLogcat" + "customMessageChannel context is null")
            return
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(id, name, level)
        //LED灯
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        // 允许气泡
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Bubble permission on a channel exists only from API 29.
            notificationChannel.setAllowBubbles(true)
        }
        // 锁屏显示通知
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannel.enableVibration(true)
        // The first value is the delay, then on and off times alternate in milliseconds: wait 100,
        // vibrate 200, pause 300, and so on, for 2500 ms in total.
        notificationChannel.vibrationPattern =
            longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 100)
        //最后在notificationmanager中创建该通知渠道
        notificationManager.createNotificationChannel(notificationChannel)
        println("ChAppLogcat " + "创建渠道成功")
    }


    /**
     * Returns null for a null context or for an id this app has not created.
     */
    fun getNotificationChannel(context: Context?, id: String): NotificationChannel? {
        if (null == context) {
            println("ChAppLogcat" + "customMessageChannel context is null")
            return null
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //渠道配置
        val notificationChannel = notificationManager.getNotificationChannel(id)
        return notificationChannel
    }


    /**
     * 极光推送 获取极光渠道
     */
    private fun getJpushChannel(context: Context): String? {
        // A missing JPUSH_CHANNEL key gives null, which reaches Dart as null. Only
        // NameNotFoundException is caught, and it leads to the empty string below.
        try {
            val ai = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            println("ChAppLogcat" + ai.metaData.getString("JPUSH_CHANNEL"))
            println("ChAppLogcat" + ai.metaData.getString("ENV_TYPE"))

            return ai.metaData.getString("JPUSH_CHANNEL")
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        return ""
    }
}
