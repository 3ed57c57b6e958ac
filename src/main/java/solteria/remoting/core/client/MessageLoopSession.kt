/*
 * Runs inside an open WebSocket session and turns it into a live remoting connection. It records
 * the connection id in the shared Ref, builds a messaging manager, and swaps the client's status
 * from Connecting to Connected while holding statusLock. It then resumes the coroutines that were
 * waiting for the connection and registers the peer. Last, it hands control to the manager's
 * incoming message loop. The status must be Connected before the waiters resume, so that they find
 * the manager in place.
 */
package solteria.remoting.core.client

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import solteria.remoting.core.client.WebSocketRemotingClientImpl.BidirectionalMessagingStatus
import solteria.remoting.core.codec.MessageCodecWithMetadataPrefetchSupport
import solteria.remoting.core.common.BidirectionalMessagingManagerImpl
import solteria.remoting.core.common.DelegatingRemotingClient
import solteria.remoting.core.common.RemoteConnectionData
import solteria.remoting.core.common.SingleSessionBidirectionalMessagingConnection
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.sync.withLock
import xyz.solteria.remoting.api.RemoteConnectionId
import xyz.solteria.remoting.api.internal.RemoteCallHandlerImplementor

internal class MessageLoopSession(
    private val connectionIdForClosing: Ref.ObjectRef<RemoteConnectionId?>,
    private val client: WebSocketRemotingClientImpl
) : suspend (SingleSessionBidirectionalMessagingConnection) -> Unit {
    override suspend fun invoke(connection: SingleSessionBidirectionalMessagingConnection) {
        // Set first, so the holder of the shared Ref has the connection id even if a later step
        // throws.
        connectionIdForClosing.element = connection.remoteConnectionId

        // Incoming calls are looked up by service id; if two delegators share an id, associateBy
        // keeps the last one.
        val messagingManager =
            BidirectionalMessagingManagerImpl(
                connection,
                client.messageCodec as MessageCodecWithMetadataPrefetchSupport<*>,
                (client.incomingCallDelegators as Set<RemoteCallHandlerImplementor<*>>).associateBy { it.serviceId }
            )

        // getAndUpdate returns the previous status, which holds the waiting coroutines. If the
        // status is not Connecting, check throws IllegalStateException and the status stays
        // unchanged.
        val oldStatus = client.statusLock.withLock {
            client._status.getAndUpdate {
                check(it is BidirectionalMessagingStatus.Connecting)

                BidirectionalMessagingStatus.Connected(
                    messagingManager
                )
            }
        }

        (oldStatus as BidirectionalMessagingStatus.Connecting).coroutinesAwaitingConnection.let { waitingCoroutines ->
            client.logger.debug(null, ConnectionEstablishedLog(waitingCoroutines))
            // Waiters are resumed after the lock is released and after Connected is published.
            waitingCoroutines.forEach {
                it.resume(Unit)
            }
        }

        // The peer is registered under its connection id, and its client delegates to the same
        // messaging manager.
        client.peerRegistry.addConnection(
            connection.remoteConnectionId,
            RemoteConnectionData(
                connection.remoteConnectionId,
                DelegatingRemotingClient(messagingManager)
            )
        )

        // Because this is the last step, the session callback returns only when
        // processIncomingMessages returns.
        messagingManager.processIncomingMessages()
    }
}
