/*
 * Runs the remoting protocol over one connection. Each outgoing call or flow request opens a
 * conversation: a channel registered under its callId, into which processIncomingMessages routes
 * the replies it reads. Incoming CallRequests are dispatched to the handler for their service id.
 * Each is answered with one CallResponse, or with a ColdFlowValue for every emitted value followed
 * by ColdFlowCompleted. Calls only get answers while processIncomingMessages is running.
 */
package solteria.remoting.core.common

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import solteria.logging.api.LoggerFactory
import solteria.logging.api.LoggerFactory.Companion.getLogger
import solteria.logging.spi.LogMessageBuilder
import solteria.remoting.core.RawMessage
import solteria.remoting.core.RemotingMessage
import solteria.remoting.core.RemotingMessageKind
import solteria.remoting.core.RemotingMessageMetadata
import solteria.remoting.core.ServiceLocator
import solteria.remoting.core.codec.MessageCodecWithMetadataPrefetchSupport
import solteria.util.stdlib.collection.ConcurrentHashMap
import solteria.util.stdlib.collection.ConcurrentMutableMap
import xyz.solteria.remoting.api.RemoteConnectionId
import xyz.solteria.remoting.api.internal.RemoteCallHandlerImplementor
import xyz.solteria.remoting.api.internal.RemotingMethodDescriptor

/**
 * Conversations are kept by callId; each one ends when its channel of incoming messages closes.
 */
class BidirectionalMessagingManagerImpl(
    val bidirectionalConnection: SingleSessionBidirectionalMessagingConnection,
    private val messageCodec: MessageCodecWithMetadataPrefetchSupport<*>,
    private val remoteCallHandlers: Map<String, RemoteCallHandlerImplementor<*>>
) : BidirectionalMessagingManager {

    /**
     * The SupervisorJob is a child of the connection's job, so ending the connection cancels this
     * scope, while one failing child coroutine does not cancel its siblings.
     */
    override val coroutineContext =
        bidirectionalConnection.coroutineContext + SupervisorJob(bidirectionalConnection.coroutineContext[Job])

    private val logger = LoggerFactory.getLogger()

    /**
     * Unconfined, so each message is routed to its conversation before the next one is read.
     */
    internal val incomingMessageProcessorCoroutineScope = CoroutineScope(coroutineContext + Dispatchers.Unconfined)

    /**
     * Entries are added only by inConversation and removed only through endConversation.
     */
    private val conversations: ConcurrentMutableMap<ConversationId, InitiatedConversationData> = ConcurrentHashMap()

    internal class InitiatedConversationData(val callId: ConversationId) {

        // Unlimited capacity, so trySend from the router fails only once the channel is closed,
        // and a slow conversation never holds up reading the connection.
        val incomingMessages = Channel<RawMessage>(Channel.UNLIMITED)
    }

    /**
     * A random UUID keeps the callIds of concurrent calls distinct.
     */
    override suspend fun <P, R> call(
        serviceLocator: ServiceLocator,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        resultDeserializer: KSerializer<R>
    ): R = inConversation(UUID.randomUUID().toString(), serviceLocator, parameter, parameterSerializer) {
        // Only the first routed message is read as the result. If the connection ends first,
        // receive throws the MessagingChannelDisconnectedException the channel was closed with.
        messageCodec.decodeMessage(it.incomingMessages.receive(), resultDeserializer).payload
    }

    /**
     * Nothing is sent until the Flow is collected. Every collection reuses the same callId, so a
     * second collection overlapping the first fails the putIfAbsent check with
     * IllegalStateException.
     */
    override fun <P, F> requestColdFlowResult(
        serviceLocator: ServiceLocator,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        flowValueDeserializer: KSerializer<F>,
        callId: String
    ): Flow<F> = flow {
        inConversation(callId, serviceLocator, parameter, parameterSerializer) { conversation ->
            for (rawMessage in conversation.incomingMessages) {
                // The loop ends when the channel closes: normally through ColdFlowCompleted, or
                // with MessagingChannelDisconnectedException, which is then thrown to the
                // collector.
                emit(messageCodec.decodeMessage(rawMessage, flowValueDeserializer).payload)
            }
        }
    }

    private suspend fun <P, R> inConversation(
        callId: ConversationId,
        serviceLocator: ServiceLocator,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        receive: suspend (InitiatedConversationData) -> R
    ): R {
        val conversationData = InitiatedConversationData(callId)
        // The conversation is registered before the request is sent, so a reply that arrives at
        // once already finds its channel.
        check(conversations.putIfAbsent(callId, conversationData) == null) { "Call ID in use: $callId" }
        conversationData.incomingMessages.invokeOnClose(ConversationEndHandler(this, conversationData))
        try {
            send(parameter, parameterSerializer, RemotingMessageKind.CallRequest(callId, serviceLocator))
            logger.trace(null, SuspendingConversationTrace(conversationData))
            return receive(conversationData)
        } finally {
            // Cancelling on every exit, whether after a result, a failure or a caller
            // cancellation, closes the channel. The close handler registered above runs, and later
            // messages for this callId are refused by trySend.
            conversationData.incomingMessages.cancel()
        }
    }

    /**
     * Removing the entry frees the callId for reuse.
     */
    internal fun endConversation(callId: ConversationId) {
        conversations.remove(callId)
    }

    private suspend fun <T> send(
        payload: T,
        payloadSerializer: KSerializer<T>,
        messageKind: RemotingMessageKind,
        sendingTrace: (RemotingMessage<*>) -> (LogMessageBuilder) -> Any = ::SendingMessageTrace,
        sentTrace: (LogMessageBuilder) -> Any = MessageSentTrace
    ) {
        // Each message is stamped with the current time and its kind, which the receiving side
        // reads through extractMetadata.
        val message = RemotingMessage(payload, RemotingMessageMetadata(Clock.System.now(), messageKind))
        logger.trace(null, sendingTrace(message))
        bidirectionalConnection.sendMessage(messageCodec.encodeMessage(message, payloadSerializer))
        logger.trace(null, sentTrace)
    }

    /**
     * Returns when the connection's incoming messages end; then every open conversation fails with
     * MessagingChannelDisconnectedException and this scope is cancelled.
     */
    suspend fun processIncomingMessages() {
        try {
            bidirectionalConnection.incomingMessages.collect(
                IncomingMessageCollector(this, bidirectionalConnection.remoteConnectionId)
            )
        } finally {
            logger.trace(null, IncomingStreamEndedTrace(this))
            // Closing happens in finally, so conversations also fail when collection throws or is
            // cancelled. It happens before cancel(), so a waiter gets the disconnection cause
            // rather than a plain cancellation.
            conversations.values.forEach { it.incomingMessages.close(MessagingChannelDisconnectedException()) }
            // incomingMessageProcessorCoroutineScope shares this scope's job, so it is cancelled
            // as well.
            cancel()
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal suspend fun processIncomingMessage(remoteConnectionId: RemoteConnectionId, rawMessage: RawMessage) {
        // The kind is read first because the payload serializer depends on it. For a request the
        // serializer comes from the method descriptor; for a reply, from the waiting
        // conversation's own decode. Messages without metadata, or whose callId has no open
        // conversation, are dropped by the null checks below.
        when (val messageKind = messageCodec.extractMetadata(rawMessage)?.messageKind) {
            is RemotingMessageKind.CallRequest -> {
                // getValue throws NoSuchElementException for an unknown service id, and the next
                // line does the same for an unknown method id.
                val handler = remoteCallHandlers.getValue(messageKind.serviceLocator.serviceId)
                val descriptor = handler.methodDescriptors.getValue(messageKind.serviceLocator.methodId)
                val parameter = messageCodec.decodeMessage(rawMessage, descriptor.parameterSerializer).payload
                val result = handler.processCall(descriptor.memberId, parameter as Any)
                // Each reply carries the request's callId, so the caller's manager routes it to
                // the matching conversation.
                when (descriptor) {
                    is RemotingMethodDescriptor.SynchronousCall -> send(
                        result,
                        descriptor.returnTypeSerializer as KSerializer<Any?>,
                        RemotingMessageKind.CallResponse(messageKind.callId),
                        ::ReplyMessageTrace,
                        ReplySentTrace
                    )

                    is RemotingMethodDescriptor.ColdFlow -> {
                        (result as Flow<Any?>).collect {
                            // Each value is sent before the next is collected, so values go out in
                            // emission order.
                            send(
                                it,
                                descriptor.flowValueSerializer as KSerializer<Any?>,
                                RemotingMessageKind.ColdFlowValue(messageKind.callId)
                            )
                        }
                        // The Unit payload only fills the message. Its kind closes the caller's
                        // channel, which ends its for loop.
                        send(Unit, Unit.serializer(), RemotingMessageKind.ColdFlowCompleted(messageKind.callId))
                    }
                }
            }

            is RemotingMessageKind.ColdFlowCompleted -> conversations[messageKind.callId]?.incomingMessages?.close()

            else -> messageKind?.let { conversations[it.callId] }?.incomingMessages?.trySend(rawMessage)
        }
    }
}
