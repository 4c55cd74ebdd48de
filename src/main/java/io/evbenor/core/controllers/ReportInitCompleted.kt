/*
 * Ends a successful meeting init by invoking the optional completion callback.
 */
package io.evbenor.core.controllers

/**
 * Signals completion only; a null callback is skipped without error.
 */
internal fun reportInitCompleted(onInitCompleted: (() -> Unit)?) {
    onInitCompleted?.invoke()
}
