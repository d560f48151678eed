/*
 * Runs one method call through MainActivity's own messenger. It reads the channel, method and JSON
 * arguments from system properties, sets the activity up, prepares the package manager, and
 * encodes the call with the codec that codecOf picks for the channel. Before printing, it drains
 * the update executor and the main looper so that work the call started has finished. It then
 * decodes the reply and every message sent to Dart with the same per-channel choice of codec.
 */
package com.skyee2026.myapp

import android.os.Looper
import device.Device
import java.io.File
import java.util.concurrent.TimeUnit
import messaging.EnvelopeException
import messaging.JsonMethodCodec
import messaging.MethodCall
import messaging.MethodCodec
import messaging.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (not a test: surefire runs it only when named, see the README). Launches
 * MainActivity on the device stand-in (-Dapp.signingCert: the installed app's certificate;
 * -Dapp.installPermission=true: it may install packages), sends one call as Dart would
 * (-Dapp.channel, -Dapp.method, -Dapp.args as JSON), waits for a queued update task, then prints
 * the reply and every message the app sent to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val channel = System.getProperty("app.channel", MainActivity.UPDATE_CHANNEL)
        val method = System.getProperty("app.method", "resumeDirectInstall")
        // Blank or missing arguments become the JSON literal null. Over a JSON channel that
        // reaches the handler as JSONObject.NULL, and over a standard channel plain turns it into
        // null.
        val json = System.getProperty("app.args", "").ifBlank { "null" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This runs after setup(), so onCreate has already run without the certificate or the
        // installer in place.
        Device.setUp(activity, System.getProperty("app.signingCert")?.let(::File))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(System.getProperty("app.installPermission") == "true")
        val codec = codecOf(channel)
        val arguments = JSONTokener(json).nextValue().let { if (codec is JsonMethodCodec) it else plain(it) }

        val reply = activity.messenger.deliver(channel, codec.encodeMethodCall(MethodCall(method, arguments)))
        activity.directUpdateHandler.executor.shutdown()
        // shutdown lets queued tasks finish but takes no new ones. The wait is capped at two
        // minutes and its result is not checked, so printing follows either way.
        activity.directUpdateHandler.executor.awaitTermination(2, TimeUnit.MINUTES)
        shadowOf(Looper.getMainLooper()).idle()

        println("reply: " + if (reply == null) "not implemented" else envelope(codec, reply))
        for ((name, message) in activity.messenger.sent) {
            val call = codecOf(name).decodeMethodCall(message)
            println("sent to Dart on $name: ${call.method} ${call.arguments}")
        }
    }

    private fun codecOf(channel: String): MethodCodec =
        if (channel in JSON_CHANNELS) JsonMethodCodec.INSTANCE else StandardMethodCodec.INSTANCE

    private fun envelope(codec: MethodCodec, reply: java.nio.ByteBuffer): String = try {
        "success " + codec.decodeEnvelope(reply)
    } catch (e: EnvelopeException) {
        "error ${e.code}: ${e.message} ${e.details ?: ""}"
    }

    /** JSON values as the standard codec's maps and lists. */
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private companion object {
        val JSON_CHANNELS = setOf("flutter/platform", "flutter/textinput", "flutter/localization")
    }
}
