package solteria.remoting.core.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import solteria.remoting.core.RawMessage
import xyz.solteria.remoting.api.RemoteConnectionId

/**
 * One WebSocket session; its scope lives as long as the session.
 */
interface SingleSessionBidirectionalMessagingConnection : CoroutineScope {

    val remoteConnectionId: RemoteConnectionId

    /**
     * Completes when the session ends.
     */
    val incomingMessages: Flow<RawMessage>

    suspend fun sendMessage(rawMessage: RawMessage)
}
