/*
 * Starts MainActivity under Robolectric and checks the channels it binds and one reply on the
 * update channel: with nothing downloaded, resumeDirectInstall answers false and reports a failed
 * event with code download_missing.
 */
package com.skyee2026.myapp

import messaging.MethodCall
import messaging.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startBindsTheChannelsAndAnswersOnTheUpdateChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            setOf("flutter/platform", "flutter/textinput", "flutter/localization", "flutter/processtext", MainActivity.UPDATE_CHANNEL),
            activity.messenger.handlers.keys,
        )

        val codec = StandardMethodCodec.INSTANCE
        // Delivery is synchronous, so the reply and the sent event both exist when it returns.
        val reply = activity.messenger.deliver(MainActivity.UPDATE_CHANNEL, codec.encodeMethodCall(MethodCall("resumeDirectInstall", null)))

        assertEquals(false, codec.decodeEnvelope(reply!!))
        // single() also requires that exactly one message was sent.
        val (channel, event) = activity.messenger.sent.single()
        assertEquals(MainActivity.UPDATE_CHANNEL, channel)
        val call = codec.decodeMethodCall(event)
        assertEquals("onDirectUpdateEvent", call.method)
        assertEquals(mapOf("state" to "failed", "code" to "download_missing"), call.arguments)
    }
}
