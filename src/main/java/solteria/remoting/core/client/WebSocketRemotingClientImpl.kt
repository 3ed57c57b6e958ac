/*
 * Keeps a remoting client connected through repeated WebSocket sessions and routes outgoing calls
 * through whichever session is open. All state is one MutableStateFlow of
 * BidirectionalMessagingStatus, changed under statusLock. runMessagingLoop sets it to Connecting
 * before each session and to Disconnected after, carrying over the continuations of callers still
 * waiting. Calls pass through withMessagingManager: it uses the Connected manager at once, or, via
 * awaitConnectionForMessagingManager, adds its continuation to the waiting list and suspends until
 * woken.
 */
package solteria.remoting.core.client

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import solteria.logging.api.LoggerFactory
import solteria.logging.api.LoggerFactory.Companion.getLogger
import solteria.remoting.core.ServiceLocator
import solteria.remoting.core.client.WebSocketRemotingClientImpl.BidirectionalMessagingStatus
import solteria.remoting.core.codec.MessageCodec
import solteria.remoting.core.common.BidirectionalCommunicationImplementor
import solteria.remoting.core.common.BidirectionalMessagingManager
import solteria.remoting.core.common.MutableRemotePeerRegistry
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlin.coroutines.resume
import xyz.solteria.remoting.api.RemoteConnectionId
import xyz.solteria.remoting.api.RemotingClient
import xyz.solteria.remoting.api.internal.RemoteCallHandler
import xyz.solteria.remoting.api.internal.RemotingClientCallSupport
import xyz.solteria.remoting.api.internal.RemotingClientFlowSupport

/**
 * Keeps one WebSocket session to the remoting server at wsUrl while runMessagingLoop runs. Calls
 * made while no session is open wait for the next one; incomingCallDelegators serve the calls the
 * server makes back over the session.
 */
class WebSocketRemotingClientImpl(
    private val wsUrl: String,
    internal val httpSupportImplementor: BidirectionalCommunicationImplementor,
    internal val messageCodec: MessageCodec<*>,
    internal val peerRegistry: MutableRemotePeerRegistry,
    internal val incomingCallDelegators: Set<RemoteCallHandler<*>> = emptySet(),
    private val automaticReconnect: Boolean = true
) : RemotingClient, RemotingClientCallSupport, RemotingClientFlowSupport {

    /**
     * Only Connected carries a manager; every other state carries the list of waiting
     * continuations, so a caller that finds no manager always has a list to join.
     */
    sealed class BidirectionalMessagingStatus {

        data class Connected(val messagingManager: BidirectionalMessagingManager) : BidirectionalMessagingStatus()

        sealed class InactiveMessagingStatus : BidirectionalMessagingStatus() {

            abstract val coroutinesAwaitingConnection: PersistentList<Continuation<Unit>>
        }

        data class Connecting(
            override val coroutinesAwaitingConnection: PersistentList<Continuation<Unit>>
        ) : InactiveMessagingStatus()

        data class Disconnected(
            override val coroutinesAwaitingConnection: PersistentList<Continuation<Unit>>
        ) : InactiveMessagingStatus()

        /**
         * awaitConnectionForMessagingManager resumes messagingLoopContinuation when a caller
         * arrives, and in the same step turns this state into Connecting.
         */
        data class MessageLoopSuspended(
            val messagingLoopContinuation: Continuation<Unit>,
            override val coroutinesAwaitingConnection: PersistentList<Continuation<Unit>>
        ) : InactiveMessagingStatus()
    }

    internal val logger = LoggerFactory.getLogger()

    /**
     * Held for every status change.
     */
    internal val statusLock = Mutex()

    /**
     * Starts Disconnected with no waiters, so the cast in the first round of runMessagingLoop
     * holds.
     */
    internal val _status = MutableStateFlow<BidirectionalMessagingStatus>(BidirectionalMessagingStatus.Disconnected(persistentListOf()))

    val connectedStatus: Flow<Boolean> = ConnectedStatusFlow(_status)

    /**
     * Connects, and reconnects each time the session ends: at once with automatic reconnect, else
     * once a call is waiting. Returns only by cancellation.
     */
    suspend fun runMessagingLoop(): Nothing {
        logger.debug(null, RemoteWsUrlLogMessage(wsUrl))
        while (true) {
            statusLock.withLock {
                _status.update {
                    // The cast assumes an inactive status at the start of each round, which the
                    // finally block and the initial value provide; the waiters are kept so that
                    // callers who arrived while disconnected carry over.
                    BidirectionalMessagingStatus.Connecting((it as BidirectionalMessagingStatus.InactiveMessagingStatus).coroutinesAwaitingConnection)
                }
            }
            // Passed to MessageLoopStarter; whatever id it holds when the round ends is removed
            // from peerRegistry, and a null id removes nothing.
            val connectionIdForClosing = Ref.ObjectRef<RemoteConnectionId?>()
            try {
                coroutineScope(MessageLoopStarter(this, wsUrl, connectionIdForClosing))
            } catch (e: CancellationException) {
                logger.debug(null, ConnectionScopeCancelledLogMessage)
                // A cancellation of the connection scope alone only ends this round; if the loop's
                // own coroutine is cancelled, ensureActive rethrows and the loop stops.
                currentCoroutineContext().ensureActive()
            } catch (e: Exception) {
                // Other failures are only logged, and the loop goes on to the next round without
                // delay.
                logger.debug(null, ConnectionFailedDebugLogMessage(e))
                logger.trace(e, ConnectionFailedTraceLogMessage(e))
            } finally {
                connectionIdForClosing.element?.let(peerRegistry::removeConnection)
                // NonCancellable lets the lock be taken and the status reset even while the loop
                // is being cancelled.
                withContext(NonCancellable) {
                    statusLock.withLock {
                        _status.update {
                            // A Connected status becomes Disconnected with an empty list; an
                            // inactive status keeps its waiters.
                            BidirectionalMessagingStatus.Disconnected(
                                (it as? BidirectionalMessagingStatus.InactiveMessagingStatus)?.coroutinesAwaitingConnection ?: persistentListOf()
                            )
                        }
                    }
                }
            }
            // A call that came in while disconnected is served by the next round.
            if (!automaticReconnect && (_status.value as BidirectionalMessagingStatus.InactiveMessagingStatus).coroutinesAwaitingConnection.isEmpty()) {
                // Runs only when the session ends with automaticReconnect false and nobody
                // waiting; with one waiter, the next round starts at once.
                coroutineScope(SuspendingMessageLoop(this))
            }
        }
    }

    /**
     * The lock is taken before the status is read, and it is released either before block runs or
     * inside awaitConnectionForMessagingManager after the continuation is registered. This keeps
     * the status from changing between the read and the registration. After being woken, the loop
     * checks the status again.
     */
    private suspend fun <R> withMessagingManager(block: suspend (BidirectionalMessagingManager) -> R): R {
        while (true) {
            statusLock.lock()
            val status = _status.value
            if (status is BidirectionalMessagingStatus.Connected) {
                statusLock.unlock()
                // block runs outside the lock, so a long call does not hold up status changes.
                return block(status.messagingManager)
            }
            awaitConnectionForMessagingManager(status)
        }
    }

    override suspend fun <P, R> call(
        serviceId: String,
        methodId: String,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        resultDeserializer: KSerializer<R>
    ): R = withMessagingManager {
        it.call(ServiceLocator(serviceId, methodId), parameter, parameterSerializer, resultDeserializer)
    }

    override suspend fun <T : Any, P : Any, F : Any> requestIncomingColdFlow(
        serviceKClass: KClass<T>,
        methodKFunction: KFunction<Flow<F>>,
        serviceId: String,
        methodId: String,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        flowValueDeserializer: KSerializer<F>,
        callId: String
    ): Flow<out F> = withMessagingManager {
        // The Flow comes from the manager that is connected when the request is made, not from
        // whichever one is connected when the Flow is collected.
        it.requestColdFlowResult(ServiceLocator(serviceId, methodId), parameter, parameterSerializer, flowValueDeserializer, callId)
    }

    /**
     * Runs block over one connection: it is cancelled when that connection ends, and cancelled and
     * joined when the caller is cancelled.
     */
    suspend fun <R> withPersistentConnection(block: suspend (PersistentRemotingConnectionImpl) -> R): R {
        // ConnectionDeferredStarter is run with the connected manager, and the resulting deferred
        // is awaited outside the lock.
        val deferred = withMessagingManager(ConnectionDeferredStarter(block))
        try {
            @Suppress("UNCHECKED_CAST")
            return deferred.await() as R
        } catch (e: CancellationException) {
            // NonCancellable lets this wait finish although the caller is already cancelled; the
            // original exception is then rethrown.
            withContext(NonCancellable, DeferredCancelAndJoin(deferred))
            throw e
        }
    }
}

// Registers the caller as awaiting a connection, wakes a suspended messaging loop and releases the status lock.
private suspend fun WebSocketRemotingClientImpl.awaitConnectionForMessagingManager(
    currentStatus: WebSocketRemotingClientImpl.BidirectionalMessagingStatus
) {
    logger.debug(null, ConnectionWaitingLogMessage)
    // The update runs inside suspendCancellableCoroutine, so the continuation exists before it is
    // published. The check holds because the caller has held statusLock since it read
    // currentStatus.
    suspendCancellableCoroutine<Unit> { continuation ->
        _status.update { prev ->
            check(prev == currentStatus && prev is BidirectionalMessagingStatus.InactiveMessagingStatus)
            val newCoroutinesAwaitingConnection =
                prev.coroutinesAwaitingConnection.add(continuation)
            logger.debug(null, AwaitingCoroutinesCountLogMessage(newCoroutinesAwaitingConnection))
            // A waiter on a suspended loop turns the state into Connecting, so a second caller
            // sees Connecting and does not resume the loop a second time.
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
        // A null cancellation cause is replaced by a new CancellationException before the
        // continuation is passed to AwaitingCoroutineRemover.
        continuation.invokeOnCancellation { AwaitingCoroutineRemover(this, continuation)(it ?: CancellationException()) }

        if (currentStatus is BidirectionalMessagingStatus.MessageLoopSuspended) {
            logger.debug(null, MessageLoopResumedLogMessage)
            // The loop is resumed only after the status already reads Connecting.
            currentStatus.messagingLoopContinuation.resume(Unit)
        }

        // The lock is released only once the continuation is in the list; the coroutine then stays
        // suspended until it is resumed or cancelled.
        statusLock.unlock()
    }
}
