// Stand-in for the LiveKit SDK's observable properties (see io/livekit/android/LiveKit.kt):
// `room::state.flow` is the flow of that property's values.
package io.livekit.android.util

import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface FlowObservable {
    fun flowOf(name: String): StateFlow<*>
}

@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: Flow<T>
    get() = ((this as kotlin.jvm.internal.CallableReference).boundReceiver as FlowObservable).flowOf(name) as Flow<T>

class TimeoutException(message: String? = null) : Exception(message)
