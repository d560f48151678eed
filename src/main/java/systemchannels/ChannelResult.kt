/*
 * Encodes a handler's answer into a reply envelope for one method channel, reading the codec from
 * the bridge each time.
 */
package systemchannels

import app.engine.bridge.PlatformBridge
import messaging.MethodChannel
import messaging.MethodResult
import messenger.BinaryReply

/**
 * The result that a method channel's bridge hands its handler: each answer is encoded with that
 * channel's codec and sent back through [reply]. notImplemented replies with no bytes.
 */
class ChannelResult(val bridge: PlatformBridge, val kind: Int, val reply: BinaryReply) : MethodResult {
    /**
     * A getter, so the cast runs on every answer and throws if secondary is not a MethodChannel.
     */
    private val codec get() = (bridge.secondary as MethodChannel).codec

    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

    override fun error(code: String, message: String?, details: Any?) =
        reply.reply(codec.encodeErrorEnvelope(code, message, details))

    override fun notImplemented() = reply.reply(null)
}
