/*
 * Runs a caller-supplied block against a new PersistentRemotingConnectionImpl built on the given
 * messaging manager and returns the block's result as a Deferred.
 */
package solteria.remoting.core.client

import solteria.remoting.core.common.BidirectionalMessagingManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class ConnectionDeferredStarter(private val block: suspend (PersistentRemotingConnectionImpl) -> Any?) :
    suspend (BidirectionalMessagingManager) -> Deferred<Any?> {
    override suspend fun invoke(bidirectionalMessagingManager: BidirectionalMessagingManager): Deferred<Any?> {
        // The manager serves as the coroutine scope, so cancelling its job cancels the block too.
        return bidirectionalMessagingManager.async(
            start = CoroutineStart.UNDISPATCHED // the block starts running immediately, before the first suspension
        ) {
            block(PersistentRemotingConnectionImpl(bidirectionalMessagingManager))
        }
    }
}
