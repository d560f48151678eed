// Stand-in for androidx.lifecycle's w0_2: a holder whose field b the app reads (key responders,
// the settings queue, a lifecycle owner's state).
package androidx.lifecycle

class w0_2(@JvmField var b: Any?)
