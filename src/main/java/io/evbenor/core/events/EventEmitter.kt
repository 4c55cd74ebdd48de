/*
 * Keeps listeners in a CopyOnWriteArrayList, so emitEvent walks a snapshot: a listener added or
 * removed during an emit does not change that pass. Subclasses read listeners as a copy, and
 * duplicates are judged by equals.
 */
package io.evbenor.core.events

import java.util.concurrent.CopyOnWriteArrayList

/** Holds listeners of type [T] and calls each of them for an event. */
open class EventEmitter<T> {
    private val listenerList = CopyOnWriteArrayList<T>()

    protected val listeners: List<T>
        get() = listenerList.toList()

    /** A listener already added is not added twice. */
    fun addListener(listener: T) {
        listenerList.addIfAbsent(listener)
    }

    open fun emitEvent(event: (T) -> Unit) {
        listenerList.forEach(event)
    }

    /** Takes over the listeners of [other]. */
    fun copy(other: EventEmitter<T>) {
        listenerList.addAllAbsent(other.listenerList)
    }

    open fun dispose() {
        listenerList.clear()
    }
}
