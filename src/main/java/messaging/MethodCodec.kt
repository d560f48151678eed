/*
 * StandardMethodCodec and JsonMethodCodec implement this contract. Calls and envelopes are encoded
 * to ByteBuffers, and decodeEnvelope turns an error envelope back into a thrown EnvelopeException.
 */
package messaging

import java.nio.ByteBuffer

/** Turns method calls and their result envelopes into bytes and back. */
interface MethodCodec {
    fun encodeMethodCall(call: MethodCall): ByteBuffer

    fun decodeMethodCall(buffer: ByteBuffer?): MethodCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer

    /**
     * stacktrace defaults to null, in which case both codecs write no fourth entry.
     */
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?, stacktrace: String? = null): ByteBuffer

    /** The envelope of a handler that threw: code "error", its message and stack trace. */
    fun encodeErrorEnvelope(message: String?, stacktrace: String?): ByteBuffer =
        encodeErrorEnvelope("error", message, null, stacktrace)

    /** The result of a success envelope; an error envelope throws [EnvelopeException]. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}

/** An error envelope, decoded. */
class EnvelopeException(val code: String, message: String?, val details: Any?) : RuntimeException(message)
