package flowinternal

import java.util.concurrent.CancellationException

/** Ends a collection early; [owner] is the collector that stopped it. */
class StreamAbortedException(val owner: Any) : CancellationException("Stream was aborted, no more elements needed")
