/*
 * These IOException subclasses carry the files involved. DirectoryCreateException adds no state,
 * only a distinct type that callers can catch.
 */
package filesystem

import java.io.File
import java.io.IOException

/** A file operation on [source] (and [target], when there is one) failed. */
open class FileOperationException(message: String, val source: File, val target: File?) : IOException(message)

class DirectoryCreateException(message: String, source: File, target: File?) : FileOperationException(message, source, target)
