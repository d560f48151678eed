package systemchannels

/** One settings message waiting in the queue for Dart's acknowledgement. */
class ConfigEntry(val generation: Int)
