/*
 * onCreate builds the Dart bridges and the update channel, and onDestroy stops the update
 * downloader. Dart hears about updates only through the listener passed to the downloader.
 */
package com.skyee2026.myapp

import android.app.Activity
import android.os.Bundle
import app.engine.bridge.PlatformBridge
import app.update.UpdateDownloader
import app.update.UpdateMethodHandler
import io.flutter.embedding.engine.dart.DartMessenger
import messaging.MethodCall
import messaging.MethodChannel
import messaging.MethodResult
import messaging.StandardMethodCodec

/**
 * The start: binds the system channels and the update channel on the engine's messenger. Update
 * events go to Dart on the update channel as "onDirectUpdateEvent" calls.
 */
class MainActivity : Activity() {
    val messenger = DartMessenger()

    lateinit var updateChannel: MethodChannel

    lateinit var directUpdateHandler: UpdateDownloader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlatformBridge(messenger, 10).secondary = this
        PlatformBridge(messenger, 13)
        PlatformBridge(messenger, 7).secondary = this
        PlatformBridge(messenger, packageManager)

        // updateChannel is assigned before the downloader is created, so no event can reach the
        // listener while this lateinit field is still unset.
        updateChannel = MethodChannel(messenger, UPDATE_CHANNEL, StandardMethodCodec.INSTANCE)
        // Each event is posted with runOnUiThread before invokeMethod runs, so sends on the
        // channel happen on the UI thread whatever thread the downloader calls from.
        directUpdateHandler = UpdateDownloader(this) { event ->
            runOnUiThread { updateChannel.invokeMethod("onDirectUpdateEvent", event) }
        }
        updateChannel.setMethodCallHandler(UpdateMethodHandler(this, 0))
    }

    override fun onDestroy() {
        // The downloader is flagged as cancelled first. shutdownNow then drops queued tasks and
        // interrupts a running one.
        directUpdateHandler.cancelled = true
        directUpdateHandler.executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val UPDATE_CHANNEL = "com.skyee2026.myapp/update"

        /** The update channel's calls, answered by the direct-update methods. */
        @JvmStatic
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodResult) {
            // A new kind-1 handler is built for every call here, while onCreate registers a single
            // kind-0 handler.
            UpdateMethodHandler(activity, 1).onMethodCall(call, result)
        }
    }
}
