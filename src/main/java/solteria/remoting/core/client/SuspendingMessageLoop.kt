/*
 * Parks the message loop instead of reconnecting. It takes statusLock and publishes a
 * MessageLoopSuspended status that holds this coroutine's continuation. It then releases the lock
 * and suspends until that continuation is resumed or cancelled. Coroutines already waiting for a
 * connection carry over from an inactive status; any other status starts an empty list.
 */
package solteria.remoting.core.client

import solteria.remoting.core.client.WebSocketRemotingClientImpl.BidirectionalMessagingStatus
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SuspendingMessageLoop(private val client: WebSocketRemotingClientImpl) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A plain lock() is used here because the matching unlock() runs inside the
        // suspendCancellableCoroutine block below.
        client.statusLock.lock()
        client.logger.debug(null, SuspendingLoopLogMessage)
        suspendCancellableCoroutine<Unit> { cont ->
            client._status.update { status ->
                when (status) {
                    is BidirectionalMessagingStatus.InactiveMessagingStatus -> BidirectionalMessagingStatus.MessageLoopSuspended(
                        cont,
                        status.coroutinesAwaitingConnection
                    )

                    else -> BidirectionalMessagingStatus.MessageLoopSuspended(
                        cont,
                        persistentListOf()
                    )
                }
            }
            // The lock is released only after the suspended status is published, before actually suspending
            client.statusLock.unlock()
        }
    }
}
