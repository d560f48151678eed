/*
 * Encodes and decodes JSON messages and method calls. JsonMethodCodec builds every call and
 * envelope as an org.json object or array and passes it through JsonMessageCodec, which does the
 * UTF-8 conversion and maps a top-level JSONObject.NULL back to null.
 */
package messaging

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Messages as UTF-8 JSON text; values are org.json values, with JSON null as null. */
class JsonMessageCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        // wrap turns maps, lists and primitives into org.json values, but a String comes back as
        // itself. Calling toString on it would give the text unquoted, so it is quoted explicitly:
        // hi is sent as "hi" with the quotes.
        val wrapped = JSONObject.wrap(message)
        val text = if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Reads from the buffer's position to its limit and leaves the position at the limit.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        // Only the first JSON value in the text is read.
        return unwrap(JSONTokener(String(bytes, Charsets.UTF_8)).nextValue())
    }

    companion object {
        @JvmField
        val INSTANCE = JsonMessageCodec()

        @JvmStatic
        fun unwrap(value: Any?): Any? = if (value == JSONObject.NULL) null else value
    }
}

/**
 * A call is {"method": name, "args": arguments}; a success envelope is [result] and an error
 * envelope [code, message, details] with the stack trace as a fourth entry when there is one.
 */
class JsonMethodCodec : MethodCodec {
    override fun encodeMethodCall(call: MethodCall): ByteBuffer =
        encode(JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)))

    override fun decodeMethodCall(buffer: ByteBuffer?): MethodCall {
        val json = JsonMessageCodec.INSTANCE.decodeMessage(buffer)
        // A message that isn't an object, or whose method isn't a string, throws
        // IllegalArgumentException.
        val method = (json as? JSONObject)?.opt("method")
        if (method !is String) {
            throw IllegalArgumentException("Invalid method call: $json")
        }
        return MethodCall(method, JsonMessageCodec.unwrap(json.opt("args")))
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(JSONArray().put(JSONObject.wrap(result)))

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?, stacktrace: String?): ByteBuffer {
        val envelope = JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details))
        if (stacktrace != null) {
            envelope.put(stacktrace)
        }
        return encode(envelope)
    }

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val json = JsonMessageCodec.INSTANCE.decodeMessage(envelope) as? JSONArray
            ?: throw IllegalArgumentException("Invalid envelope")
        // A one-entry array is a success. Any other length is read as an error, taking code,
        // message and details from entries 0 to 2 and ignoring any stack trace; for an empty
        // array, getString(0) throws JSONException.
        if (json.length() == 1) {
            return JsonMessageCodec.unwrap(json.opt(0))
        }
        throw EnvelopeException(json.getString(0), JsonMessageCodec.unwrap(json.opt(1)) as String?, JsonMessageCodec.unwrap(json.opt(2)))
    }

    /**
     * The non-null assertion holds because encodeMessage returns null only for a null message, and
     * json is never null.
     */
    private fun encode(json: Any): ByteBuffer = JsonMessageCodec.INSTANCE.encodeMessage(json)!!

    companion object {
        @JvmField
        val INSTANCE = JsonMethodCodec()
    }
}
