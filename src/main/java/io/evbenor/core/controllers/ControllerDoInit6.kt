package io.evbenor.core.controllers

/**
 * Signals completion only; a null callback is skipped without error.
 */
internal fun controllerDoInit6(onInitCompleted: (() -> Unit)?) {
    onInitCompleted?.invoke()
}
