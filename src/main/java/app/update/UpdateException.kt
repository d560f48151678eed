package app.update

/** A direct update failed; [code] is what Dart is told. */
class UpdateException(val code: String) : Exception(code)
