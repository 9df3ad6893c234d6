/*
 * Robolectric tests that drive the bridge over the stub messenger the way Dart's invokeMethod
 * would. Each test launches MainActivity, whose engine setup constructs the bridge. It then sends
 * a method by name and checks the reply along with its side effects: started intents, toasts,
 * channels, secure settings and lines logged under the AppLogger tag. Sentinel objects separate a
 * null success from no reply or notImplemented.
 */
package cn.com.sellator.ctrlhealthapp.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import cn.com.sellator.ctrlhealthapp.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationBridgeTest {

    private lateinit var activity: MainActivity
    private lateinit var notificationManager: NotificationManager

    @Before
    fun launch() {
        // setup() runs onCreate, where the stub activity builds its engine and calls
        // configureFlutterEngine, so the bridge's handler is registered before any test sends a
        // call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /** Sends [method] on "flutter.io/UTILS" as Dart's invokeMethod does; returns the reply, or NO_REPLY when none came. */
    private fun call(method: String, arguments: Any? = null): Any? {
        // Starts as NO_REPLY so silence differs from success(null); the stub dispatch is
        // synchronous, so any reply is stored by the time send returns.
        var reply: Any? = NO_REPLY
        activity.flutterEngine.dartExecutor.binaryMessenger.send(
            "flutter.io/UTILS", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun notImplemented() { reply = NOT_IMPLEMENTED }
            })
        return reply
    }

    /**
     * Pops the oldest activity intent the shadow recorded, so each call consumes one and a loop
     * must start exactly one per step.
     */
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    private fun logged(): List<String> = ShadowLog.getLogsForTag("ChAppLogcat").map { it.msg }

    @Test
    fun startAnswersOnTheChannel() {
        val reply = call("backToTask")
        println("backToTask on flutter.io/UTILS replied: $reply")
        assertEquals("yes", reply)
    }

    @Test
    fun goAppShopOpensTheMarketPage() {
        // assertNull also proves a reply arrived, since a missing one would stay the NO_REPLY
        // sentinel.
        assertNull(call("goAppShop"))
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=cn.com.sellator.ctrlhealthapp", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun channelSettingsJobsOpenTheirChannelPage() {
        // Each triple is the method, the channel id expected in the intent, and the exact reply
        // string.
        for ((method, channel, reply) in listOf(
            Triple("huaweidefaultchannelsettings", "cn.com.sellator.ctrlhealthapp", "跳转渠道华为服药提醒成功"),
            Triple("JPush_3_7", "JPush_3_7", "跳转渠道JPush_3_7成功"))) {
            assertEquals(reply, call(method))
            val intent = nextStarted()
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
            assertEquals("cn.com.sellator.ctrlhealthapp", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            assertEquals(channel, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        }
    }

    @Test
    fun settingsJobsOpenTheirPage() {
        for ((method, action) in listOf(
            "openListenNotificationSettings" to Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            "openWifiSettings" to Settings.ACTION_WIFI_SETTINGS,
            "goSettingLocationServices" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "SettingNotification" to Settings.ACTION_APP_NOTIFICATION_SETTINGS)) {
            assertNull(method, call(method))
            assertEquals(method, action, nextStarted().action)
        }
    }

    @Test
    fun getWifiStatusTellsOffOnAndConnected() {
        // Before any setup the test expects DISCONNECTED, meaning the shadow starts with Wi-Fi
        // enabled and no connected Wi-Fi network.
        assertEquals("DISCONNECTED", call("getWifiStatus"))
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Makes a connected Wi-Fi network active, which the next call expects getWifiStatus to see
        // through getNetworkInfo(TYPE_WIFI).
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals("CONNECTED", call("getWifiStatus"))
        @Suppress("DEPRECATION")
        (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        assertEquals("DISABLED", call("getWifiStatus"))
    }

    @Test
    fun getListenNotificationPermissionReadsTheEnabledListeners() {
        assertEquals("no", call("getListenNotificationPermission"))
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", "com.other/.Listener")
        assertEquals("no", call("getListenNotificationPermission"))
        // Entries are colon-separated; the app's component as the second entry must still be
        // found.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            "com.other/.Listener:cn.com.sellator.ctrlhealthapp/.Listener")
        assertEquals("yes", call("getListenNotificationPermission"))
    }

    @Test
    fun toastShowsTheMessageOrTheFallback() {
        assertNull(call("toast", mapOf("msg" to "已保存")))
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // No arguments at all, so the msg lookup gives null and the toast falls back to a fixed
        // text.
        call("toast")
        assertEquals("未知错误", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownMethodToastsThenIsNotImplemented() {
        // The bridge toasts the msg argument even for an unknown method, then answers
        // notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("noSuchMethod", mapOf("msg" to "不支持")))
        assertEquals("不支持", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getJPUSHChannelNameAnswersTheManifestValue() {
        assertEquals("developer-default", call("getJPUSHChannelName"))
    }

    @Test
    fun addChannelJobsCreateTheirChannels() {
        // Both jobs answer success(null); the loop then checks each created channel's name and
        // maximum importance.
        assertNull(call("addNotificationChannel"))
        assertNull(call("addJPushNotificationChannel"))
        for ((id, name) in listOf("ctrlhealthapp_normal_push" to "消息推送", "JPush_3_7" to "检测记录")) {
            val channel = notificationManager.getNotificationChannel(id)
            assertEquals(name, channel.name)
            assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        }
    }

    @Test
    fun getNotificationChannelsListsAndLogsThem() {
        assertEquals("[]", call("getNotificationChannels"))
        call("addNotificationChannel")
        val reply = call("getNotificationChannels") as String
        assertTrue(reply, reply.contains("ctrlhealthapp_normal_push"))
        // The reply is logged verbatim, so the exact reply string must be one of the tag's log
        // lines.
        assertTrue(logged().contains(reply))
    }

    @Test
    fun getNotificationChannelAndRenameShowsTheNewNameOrNull() {
        call("addNotificationChannel")
        // Arguments are a list of channel id and new name; the reply is the channel's text form,
        // including its mName field.
        val reply = call("getNotificationChannelAndRename", listOf("ctrlhealthapp_normal_push", "新名称")) as String
        assertTrue(reply, reply.contains("mName=新名称"))
        // An unknown id answers the string "null", not a null value.
        assertEquals("null", call("getNotificationChannelAndRename", listOf("unknown", "新名称")))
    }

    @Test
    fun huaweiJobsRecreateAndDeleteThePushChannel() {
        val id = "com.huawei.android.pushagent.low"
        // Made at low importance so the change job can be seen raising it to default.
        notificationManager.createNotificationChannel(NotificationChannel(id, "华为", NotificationManager.IMPORTANCE_LOW))
        assertNull(call("changeHuaweiNormalNotification"))
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel(id).importance)
        assertNull(call("deleteHuaweiNormalNotification"))
        assertNull(notificationManager.getNotificationChannel(id))
    }

    @Test
    fun huaweiJobsWithNoPushChannelLeaveTheOthers() {
        // With only the app's own channel, both Huawei jobs find nothing, leave it alone, and each
        // logs the same message once: a count of two.
        call("addNotificationChannel")
        call("changeHuaweiNormalNotification")
        call("deleteHuaweiNormalNotification")
        assertEquals(listOf("ctrlhealthapp_normal_push"), notificationManager.notificationChannels.map { it.id })
        assertEquals(2, logged().count { it == "华为渠道为空" })
    }

    private companion object {
        /**
         * Fresh objects compared by identity, so no reply from the bridge can equal them.
         */
        val NOT_IMPLEMENTED = Any()
        val NO_REPLY = Any()
    }
}
