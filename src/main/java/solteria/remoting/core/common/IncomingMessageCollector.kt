package solteria.remoting.core.common

import solteria.remoting.core.RawMessage

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

import xyz.solteria.remoting.api.RemoteConnectionId

/**
 * Forwards every raw message of a single connection to the manager, tagged with that connection's
 * id.
 */
internal class IncomingMessageCollector(
    private val manager: BidirectionalMessagingManagerImpl,
    private val remoteConnectionId: RemoteConnectionId
) : FlowCollector<RawMessage> {

    override suspend fun emit(rawMessage: RawMessage) {
        // Each message is processed in its own coroutine, the collector does not wait for it.
        manager.incomingMessageProcessorCoroutineScope.launch {
            manager.processIncomingMessage(remoteConnectionId, rawMessage)
        }
    }
}
