/*
 * Maps each status value to true when it is Connected and to false otherwise, then passes that
 * Boolean on to the wrapped collector.
 */
package solteria.remoting.core.client

import kotlinx.coroutines.flow.FlowCollector

class ConnectedStatusCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException if T is not a status value.
        collector.emit(
            when (value as WebSocketRemotingClientImpl.BidirectionalMessagingStatus) {
                is WebSocketRemotingClientImpl.BidirectionalMessagingStatus.Connected -> true
                else -> false
            }
        )
    }
}
