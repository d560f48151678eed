/*
 * factories is public and mutable, so any holder can add or replace an entry.
 */
package registry

/** The platform-view factories, by view type. */
class PlatformViewRegistry {
    val factories = HashMap<String, Any>()
}
