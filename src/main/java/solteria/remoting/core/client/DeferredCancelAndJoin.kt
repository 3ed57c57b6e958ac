/*
 * Adapts a Deferred to a suspend function of a scope that cancels the Deferred and waits for it to
 * finish; the scope is unused.
 */
package solteria.remoting.core.client

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class DeferredCancelAndJoin(
    private val deferred: Deferred<*>,
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = deferred.cancelAndJoin()
}
