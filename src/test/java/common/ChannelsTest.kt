/*
 * Exercises the app's channels end to end through the messenger's deliver(). A call is encoded
 * with a codec and handed to the registered handler, and its reply envelope is decoded, so success
 * comes back as a value and an error as EnvelopeException. Most tests use the channels
 * MainActivity registers on its own messenger, while the lower-level ones build a fresh
 * DartMessenger so that only their handler is installed. The rest call PlatformBridge's parse
 * helpers and the standard codec directly, pinning how Dart names map to Android values and which
 * inputs are refused.
 */
package common

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import androidx.lifecycle.w0_2
import app.engine.bridge.PlatformBridge
import com.skyee2026.myapp.MainActivity
import io.flutter.embedding.engine.dart.DartMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import keyboard.KeyEmbedderResponder
import keyboard.KeyResponder
import messaging.EnvelopeException
import messaging.JsonMethodCodec
import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodChannel
import messaging.MethodCodec
import messaging.MethodResult
import messaging.Reply
import messaging.StandardMessageCodec
import messaging.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systemchannels.ConfigEntry
import systemchannels.SystemUiOverlay

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up
     * MainActivity and messenger, and no window state carries over between tests.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the success value or throws EnvelopeException. The !! turns a missing reply into a
     * NullPointerException, which is why checks for unanswered methods call deliver directly.
     */
    private fun call(messenger: DartMessenger, channel: String, codec: MethodCodec, method: String, args: Any?): Any? =
        codec.decodeEnvelope(messenger.deliver(channel, codec.encodeMethodCall(MethodCall(method, args)))!!)

    private fun platform(method: String, args: Any?) =
        call(activity.messenger, "flutter/platform", JsonMethodCodec.INSTANCE, method, args)

    @Test
    fun methodChannelDispatchesAndTurnsAThrowingHandlerIntoAnErrorEnvelope() {
        val messenger = DartMessenger()
        MethodChannel(messenger, "test/method", JsonMethodCodec.INSTANCE).setMethodCallHandler(object : MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodResult) {
                // The throw must still be answered: the test expects an error envelope with code
                // "error" and the exception's message.
                if (call.method == "throw") throw IllegalStateException("broken")
                result.success(call.argument<Int>("n")!! + 1)
            }
        })
        assertEquals(3, call(messenger, "test/method", JsonMethodCodec.INSTANCE, "add", JSONObject().put("n", 2)))
        val error = assertThrows(EnvelopeException::class.java) {
            call(messenger, "test/method", JsonMethodCodec.INSTANCE, "throw", null)
        }
        assertEquals("error", error.code)
        assertEquals("broken", error.message)
    }

    @Test
    fun basicChannelRepliesAndAnswersNullWhenTheHandlerThrows() {
        val messenger = DartMessenger()
        val codec = StandardMessageCodec.INSTANCE
        BasicMessageChannel(messenger, "test/basic", codec).setMessageHandler(object : MessageHandler {
            override fun onMessage(message: Any?, reply: Reply) {
                if (message == "throw") throw IllegalStateException("broken")
                // The mixed types show that the round trip keeps each one. 7L must come back as a
                // Long, since a Long never equals an Int.
                reply.reply(listOf(message, 1.5, 7L, mapOf("k" to true)))
            }
        })
        val answer = messenger.deliver("test/basic", codec.encodeMessage("ping"))
        assertEquals(listOf("ping", 1.5, 7L, mapOf("k" to true)), codec.decodeMessage(answer))
        // A message handler that throws leaves the message unanswered, so deliver gives null. A
        // method channel answers the same throw with an error envelope.
        assertNull(messenger.deliver("test/basic", codec.encodeMessage("throw")))
    }

    @Test
    fun platformChannelAppliesSystemChromeCalls() {
        val orientations = JSONArray(listOf("DeviceOrientation.landscapeLeft", "DeviceOrientation.portraitUp"))
        // The call succeeds with a null result. With landscapeLeft listed first, the activity gets
        // 0 here, while the parse test below gives 1 for the same pair with portraitUp first.
        assertNull(platform("SystemChrome.setPreferredOrientations", orientations))
        assertEquals(0, activity.requestedOrientation)
        val error = assertThrows(EnvelopeException::class.java) {
            platform("SystemChrome.setPreferredOrientations", JSONArray(listOf("DeviceOrientation.sideways")))
        }
        assertEquals("No such DeviceOrientation: DeviceOrientation.sideways", error.message)

        val decorView = activity.window.decorView
        // With only the top overlay enabled, the status bar stays, so the fullscreen flag is
        // clear, and the navigation bar hides, so its hide flag is set.
        platform("SystemChrome.setEnabledSystemUIOverlays", JSONArray(listOf("SystemUiOverlay.top")))
        assertEquals(0, decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        platform("SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersiveSticky")
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // 0xff112233 exceeds Int.MAX_VALUE, so toInt() wraps it to -15654349, and the window must
        // get exactly that value. Dark icons set the light-status-bar flag, which on Android asks
        // for dark status bar icons.
        platform("SystemChrome.setSystemUIOverlayStyle", JSONObject().put("statusBarColor", 0xff112233.toInt()).put("statusBarIconBrightness", "Brightness.dark"))
        assertEquals(0xff112233.toInt(), activity.window.statusBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        assertNull(activity.messenger.deliver("flutter/platform", JsonMethodCodec.INSTANCE.encodeMethodCall(MethodCall("SystemSound.play", null))))
    }

    @Test
    fun processTextListsTheActivitiesThatHandleText() {
        val codec = StandardMethodCodec.INSTANCE
        assertEquals(emptyMap<String, String>(), call(activity.messenger, "flutter/processtext", codec, "ProcessText.queryTextActions", null))
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.dictionary"; name = "org.example.dictionary.Lookup" }
            nonLocalizedLabel = "Look up"
        }
        // Before this, no activity handles ACTION_PROCESS_TEXT for text/plain and the answer is an
        // empty map. Once the intent resolves to one activity, the map holds that activity's class
        // name as key and its label as value.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info)
        assertEquals(
            mapOf("org.example.dictionary.Lookup" to "Look up"),
            call(activity.messenger, "flutter/processtext", codec, "ProcessText.queryTextActions", null),
        )
    }

    @Test
    fun localizationAnswersStringResourcesAndTextInputIsNotImplemented() {
        val codec = JsonMethodCodec.INSTANCE
        // Keys are looked up among the app's string resources. An unknown key gives a successful
        // null rather than an error.
        assertEquals("MyApp", call(activity.messenger, "flutter/localization", codec, "Localization.getStringResource", JSONObject().put("key", "app_name")))
        assertNull(call(activity.messenger, "flutter/localization", codec, "Localization.getStringResource", JSONObject().put("key", "missing")))
        assertNull(activity.messenger.deliver("flutter/textinput", codec.encodeMethodCall(MethodCall("TextInput.show", null))))
    }

    @Test
    fun keyboardStateComesFromTheDelegatesPressedKeys() {
        val messenger = DartMessenger()
        val handler = ChannelHandler(0, PlatformBridge(0, false))
        MethodChannel(messenger, "flutter/keyboard", StandardMethodCodec.INSTANCE).setMethodCallHandler(PlatformBridge(handler))
        val codec = StandardMethodCodec.INSTANCE
        assertEquals(emptyMap<Any, Any>(), call(messenger, "flutter/keyboard", codec, "getKeyboardState", null))

        val responder = KeyEmbedderResponder().apply { pressedKeys[0x70004L] = 0x61L }
        // The delegate is swapped after the channel is registered, and the next call already
        // reports its pressed key, so the state is read on each call.
        handler.delegate = w0_2(arrayOf<KeyResponder>(responder))
        assertEquals(mapOf(0x70004L to 0x61L), call(messenger, "flutter/keyboard", codec, "getKeyboardState", null))
        assertNull(messenger.deliver("flutter/keyboard", codec.encodeMethodCall(MethodCall("other", null))))
    }

    @Test
    fun settingsReplyRemovesItsEntryFromTheQueue() {
        val entry = ConfigEntry(3)
        val queue = ConcurrentLinkedQueue<Any?>(listOf(entry))
        // A reply, even a null one, removes from the queue held by the w0_2 the entry that the
        // bridge was made with.
        PlatformBridge(w0_2(queue), 12, entry).reply(null)
        assertTrue(queue.isEmpty())
    }

    @Test
    fun parseFunctionsMapDartNamesAndRefuseUnknownOnes() {
        fun orientations(vararg names: String) = PlatformBridge.parseOrientations(null, JSONArray(names.map { "DeviceOrientation.$it" }))
        // An empty list gives -1, and each other line fixes the value for one combination of
        // names.
        assertEquals(-1, orientations())
        assertEquals(1, orientations("portraitUp", "landscapeLeft"))
        assertEquals(9, orientations("portraitDown"))
        assertEquals(11, orientations("landscapeLeft", "landscapeRight"))
        assertEquals(13, orientations("portraitUp", "portraitDown", "landscapeLeft", "landscapeRight"))

        assertEquals(
            listOf(SystemUiOverlay.BOTTOM_OVERLAYS, SystemUiOverlay.TOP_OVERLAYS, SystemUiOverlay.BOTTOM_OVERLAYS),
            PlatformBridge.parseSystemUiOverlays(null, JSONArray(listOf("SystemUiOverlay.bottom", "SystemUiOverlay.top", "SystemUiOverlay.bottom"))),
        )
        // Unknown names, and a null mode below, raise NoSuchFieldException rather than being
        // skipped.
        assertThrows(NoSuchFieldException::class.java) { PlatformBridge.parseSystemUiOverlays(null, JSONArray(listOf("SystemUiOverlay.left"))) }

        assertEquals(listOf(1, 2, 3, 4), listOf("leanBack", "immersive", "immersiveSticky", "edgeToEdge").map { PlatformBridge.parseSystemUiMode(null, "SystemUiMode.$it") })
        assertThrows(NoSuchFieldException::class.java) { PlatformBridge.parseSystemUiMode(null, null) }

        // Only three keys are set. Absent colors and contrast flags read null, while an absent
        // icon brightness reads 0. Brightness.light reads 2, and an explicit JSON null reads like
        // an absent color.
        val style = PlatformBridge.parseSystemChromeStyle(null, JSONObject().put("systemNavigationBarIconBrightness", "Brightness.light").put("systemNavigationBarDividerColor", 5).put("statusBarColor", JSONObject.NULL))
        assertEquals(listOf(null, 0, null, null, 2, 5, null), with(style) {
            listOf(statusBarColor, statusBarIconBrightness, statusBarContrastEnforced, navigationBarColor, navigationBarIconBrightness, navigationBarDividerColor, navigationBarContrastEnforced)
        })
        assertThrows(org.json.JSONException::class.java) { PlatformBridge.parseSystemChromeStyle(null, JSONObject().put("statusBarColor", "red")) }
        assertThrows(NoSuchFieldException::class.java) { PlatformBridge.parseSystemChromeStyle(null, JSONObject().put("statusBarIconBrightness", "Brightness.dim")) }

        assertEquals(
            mapOf("text" to "abc", "selectionBase" to 1, "selectionExtent" to 2, "composingBase" to -1, "composingExtent" to -1),
            PlatformBridge.editingStateMap("abc", 1, 2, -1, -1),
        )
    }

    @Test
    fun standardCodecKeepsLongStringsAndRefusesCorruptMessages() {
        val codec = StandardMessageCodec.INSTANCE
        val long = "x".repeat(70000)
        // Flutter's standard format writes a size in one byte below 254, in two bytes up to 65535,
        // and in four bytes beyond that. 70000 chars take the four-byte form, and 300 "é" are 600
        // UTF-8 bytes, which take the two-byte form.
        assertEquals(listOf(long, "é".repeat(300)), codec.decodeMessage(codec.encodeMessage(listOf(long, "é".repeat(300)))))
        assertThrows(IllegalArgumentException::class.java) { codec.decodeMessage(ByteBuffer.wrap(byteArrayOf(1, 0))) }
    }
}
