/*
 * Answers the method calls of one system channel, routing first by kind and then by method name.
 * Platform calls rewrite the window's system UI flags and bar colours, processtext lists installed
 * text-processing activities, and localization looks up a string resource. Each handled path ends
 * in exactly one success, error or notImplemented on the result.
 */
package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import app.engine.bridge.PlatformBridge
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import systemchannels.SystemChromeStyle
import systemchannels.SystemUiOverlay

/**
 * The handler of a system channel; kind picks the channel: 11 flutter/platform, 16
 * flutter/processtext, 7 flutter/localization. Any other kind, flutter/textinput's 24 among them,
 * answers notImplemented. The activity that the platform and localization calls act on is the
 * bridge's secondary; processtext's package manager is its primary.
 */
class ChannelHandler(val kind: Int, val bridge: PlatformBridge) : MethodCallHandler {
    /** Set by the registration role; the keyboard role reads it as the holder of its key responders. */
    @JvmField
    var delegate: Any? = null

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when {
            kind == 11 -> platformCall(call, result)
            // A kind-16 or kind-7 call with any other method name falls through to notImplemented.
            kind == 16 && call.method == "ProcessText.queryTextActions" -> result.success(queryTextActions())
            kind == 7 && call.method == "Localization.getStringResource" ->
                result.success(stringResource(call.argument<String>("key")))
            else -> result.notImplemented()
        }
    }

    private fun platformCall(call: MethodCall, result: MethodResult) {
        // This cast sits outside the try below. A secondary that isn't an Activity therefore
        // throws out of onMethodCall instead of reaching result.error.
        val activity = bridge.secondary as Activity
        val decorView = activity.window.decorView
        try {
            when (call.method) {
                "SystemChrome.setPreferredOrientations" ->
                    activity.requestedOrientation = PlatformBridge.parseOrientations(bridge, call.arguments as JSONArray)
                "SystemChrome.setEnabledSystemUIOverlays" -> {
                    val overlays = PlatformBridge.parseSystemUiOverlays(bridge, call.arguments as JSONArray)
                    // Both bars hidden unless asked for; with none asked for, a swipe shows them for a while.
                    var flags = HIDE_BARS or if (overlays.isEmpty()) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0
                    // Each requested overlay clears its own hide flag. For example, asking for
                    // TOP_OVERLAYS alone leaves HIDE_BARS without SYSTEM_UI_FLAG_FULLSCREEN, so
                    // the navigation bar stays hidden and no sticky flag is set.
                    for (overlay in overlays) {
                        flags = flags and when (overlay) {
                            SystemUiOverlay.TOP_OVERLAYS -> View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                            SystemUiOverlay.BOTTOM_OVERLAYS -> View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
                        }
                    }
                    decorView.systemUiVisibility = flags
                }
                "SystemChrome.setEnabledSystemUIMode" ->
                    decorView.systemUiVisibility = when (PlatformBridge.parseSystemUiMode(bridge, call.arguments as String?)) {
                        1 -> HIDE_BARS
                        2 -> HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE
                        3 -> HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        else -> LAYOUT_BEHIND_BARS
                    }
                "SystemChrome.setSystemUIOverlayStyle" ->
                    applyStyle(activity, PlatformBridge.parseSystemChromeStyle(bridge, call.arguments as JSONObject))
                else -> {
                    result.notImplemented()
                    // Returning here skips result.success below, so an unknown method is answered
                    // only with notImplemented; every other branch falls through to success(null).
                    return
                }
            }
            result.success(null)
        } catch (e: JSONException) {
            // Only JSON and missing-field failures are caught, and both answer with code error and
            // the exception's message. Other exceptions propagate.
            result.error("error", e.message, null)
        } catch (e: NoSuchFieldException) {
            result.error("error", e.message, null)
        }
    }

    /**
     * Starts from the current visibility flags and changes only the light-bar bits, so the hide
     * and layout flags set by earlier calls survive.
     */
    private fun applyStyle(activity: Activity, style: SystemChromeStyle) {
        val window = activity.window
        var flags = window.decorView.systemUiVisibility
        // Dark icons (1) need the light-bar flag; light icons (2) clear it; 0 leaves it.
        flags = withIconBrightness(flags, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, style.statusBarIconBrightness)
        // The light navigation bar flag exists only from API 26, so on older versions
        // navigationBarIconBrightness has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = withIconBrightness(flags, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, style.navigationBarIconBrightness)
        }
        window.decorView.systemUiVisibility = flags
        // A null colour leaves the window's current colour as it is.
        style.statusBarColor?.let { window.statusBarColor = it }
        style.navigationBarColor?.let { window.navigationBarColor = it }
        // The divider colour needs API 28 and contrast enforcement needs API 29. Below those
        // levels the style's values are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            style.navigationBarDividerColor?.let { window.navigationBarDividerColor = it }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            style.statusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
            style.navigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
        }
    }

    /**
     * Any brightness other than 1 or 2 returns the flags unchanged; a 5, for example, behaves like
     * 0.
     */
    private fun withIconBrightness(flags: Int, lightBarFlag: Int, brightness: Int): Int = when (brightness) {
        1 -> flags or lightBarFlag
        2 -> flags and lightBarFlag.inv()
        else -> flags
    }

    /** The activities that process plain text: class name to label. */
    private fun queryTextActions(): HashMap<String, String> {
        val packageManager = bridge.primary as PackageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        val actions = HashMap<String, String>()
        @Suppress("DEPRECATION")
        for (info in packageManager.queryIntentActivities(intent, 0)) {
            actions[info.activityInfo.name] = info.loadLabel(packageManager).toString()
        }
        return actions
    }

    /** The app's string resource of that name, or null. */
    private fun stringResource(key: String?): String? {
        val context = bridge.secondary as Context
        // getIdentifier yields 0 when the app has no string of that name, and that case becomes
        // null.
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) context.getString(id) else null
    }

    companion object {
        /**
         * These flags let content lay out under the status and navigation bars while the bars stay
         * visible; HIDE_BARS adds the two flags that hide them.
         */
        private const val LAYOUT_BEHIND_BARS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        private const val HIDE_BARS = LAYOUT_BEHIND_BARS or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
