package solteria.remoting.core.client

import solteria.remoting.core.client.WebSocketRemotingClientImpl.BidirectionalMessagingStatus
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Registers the caller as awaiting a connection, wakes a suspended messaging loop and releases the status lock.
private suspend fun WebSocketRemotingClientImpl.awaitConnectionForMessagingManager(
    currentStatus: WebSocketRemotingClientImpl.BidirectionalMessagingStatus
) {
    logger.debug { withMessagingManagerLogStarted }
    suspendCancellableCoroutine<Unit> { continuation ->
        val impl = this
        val status = currentStatus
        // The check relies on the held lock keeping the status unchanged since the caller read it.
        _status.update { prev ->
            check(prev == status && prev is BidirectionalMessagingStatus.InactiveMessagingStatus)
            val newCoroutinesAwaitingConnection =
                prev.coroutinesAwaitingConnection.add(continuation)
            impl.logger.debug { withMessagingManagerLogAwaiting(newCoroutinesAwaitingConnection) }
            when (prev) {
                is BidirectionalMessagingStatus.Connecting -> BidirectionalMessagingStatus.Connecting(
                    newCoroutinesAwaitingConnection
                )

                is BidirectionalMessagingStatus.Disconnected -> BidirectionalMessagingStatus.Disconnected(
                    newCoroutinesAwaitingConnection
                )

                is BidirectionalMessagingStatus.MessageLoopSuspended -> BidirectionalMessagingStatus.Connecting(
                    newCoroutinesAwaitingConnection
                )
            }
        }
        continuation.invokeOnCancellation { continuation.withMessagingManagerCancellationHandler(impl) }

        // Uses the status read before the update, since the loop continuation is gone from the new
        // Connecting value.
        if (status is BidirectionalMessagingStatus.MessageLoopSuspended) {
            impl.logger.debug { withMessagingManagerLogLoopSuspended }
            status.messagingLoopContinuation.resume(Unit)
        }

        // The caller must hold statusLock, which is released only after the continuation is in the
        // status, so no status change made under the lock can miss it.
        impl.statusLock.unlock()
    }
}
