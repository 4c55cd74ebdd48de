/*
 * Holds build-time constants, read as plain compile-time values.
 */
package defaults

/** Build constants of this library. */
object BuildKonfig {
    const val sdkVersion: String = "0.1.0"
}
