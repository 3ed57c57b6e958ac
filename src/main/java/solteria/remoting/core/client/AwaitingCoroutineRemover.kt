/*
 * Removes one continuation from the client's list of coroutines waiting for a connection, using
 * the (Throwable) -> Unit shape that a cancellation handler takes. It rewrites the client's status
 * flow: an inactive status is replaced by a copy without that continuation, and any other status
 * is kept as it is.
 */
package solteria.remoting.core.client

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update

internal class AwaitingCoroutineRemover(
    private val client: WebSocketRemotingClientImpl,
    private val continuation: CancellableContinuation<Unit>,
) :
    (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        // update retries the lambda whenever another writer changes the status first, so the
        // lambda must stay free of side effects; the cause is never read.
        client._status
            .update {
                when (it) {
                    is WebSocketRemotingClientImpl.BidirectionalMessagingStatus.InactiveMessagingStatus -> {
                        // remove yields a new list instead of changing the old one, so the result
                        // has to be copied back into the status.
                        val newCoroutinesAwaitingConnection =
                            it.coroutinesAwaitingConnection
                                .remove(continuation)

                        // The subtype checks are repeated here because copy exists only on each
                        // concrete data class, not on the shared inactive type.
                        when (it) {
                            is WebSocketRemotingClientImpl.BidirectionalMessagingStatus.MessageLoopSuspended ->
                                it.copy(coroutinesAwaitingConnection = newCoroutinesAwaitingConnection)

                            is WebSocketRemotingClientImpl.BidirectionalMessagingStatus.Connecting ->
                                it.copy(coroutinesAwaitingConnection = newCoroutinesAwaitingConnection)

                            is WebSocketRemotingClientImpl.BidirectionalMessagingStatus.Disconnected ->
                                it.copy(coroutinesAwaitingConnection = newCoroutinesAwaitingConnection)
                        }
                    }

                    else -> it
                }
            }
    }
}
