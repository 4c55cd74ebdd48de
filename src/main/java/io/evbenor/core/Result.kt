/*
 * Success and Failure fill the unused parameter with Nothing, so covariance lets each fit any
 * Result.
 */
package io.evbenor.core

/** The outcome of an operation: a value or an error. */
sealed class Result<out T, out E> {
    data class Success<T>(val value: T) : Result<T, Nothing>()

    data class Failure<E>(val error: E) : Result<Nothing, E>()
}
