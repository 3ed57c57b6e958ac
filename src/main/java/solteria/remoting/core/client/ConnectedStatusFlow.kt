/*
 * Turns a flow of messaging statuses into a flow of connected flags. Each collection runs the
 * source through a new ConnectedStatusCollector.
 */
package solteria.remoting.core.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedStatusFlow(private val sourceFlow: Flow<WebSocketRemotingClientImpl.BidirectionalMessagingStatus>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        sourceFlow.collect(ConnectedStatusCollector<WebSocketRemotingClientImpl.BidirectionalMessagingStatus>(collector))
    }
}
