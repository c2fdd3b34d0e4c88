/*
 * Coroutine probe hooks that do nothing: creation returns its continuation unchanged.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import kotlin.coroutines.Continuation

fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> = completion

fun probeCoroutineResumed(frame: Continuation<*>) {}

fun probeCoroutineSuspended(frame: Continuation<*>) {}
