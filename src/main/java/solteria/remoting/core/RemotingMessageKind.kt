/*
 * Kinds of message that travel in a message's metadata. A call request names the service method to
 * run, and every other kind ties a response, a streamed flow value or a flow's end to its
 * request's callId.
 */
package solteria.remoting.core

import kotlinx.serialization.Serializable

/**
 * What a message is within its conversation, which callId names.
 */
@Serializable
sealed interface RemotingMessageKind {

    val callId: String

    @Serializable
    data class CallRequest(override val callId: String, val serviceLocator: ServiceLocator) : RemotingMessageKind

    @Serializable
    data class CallResponse(override val callId: String) : RemotingMessageKind

    @Serializable
    data class ColdFlowValue(override val callId: String) : RemotingMessageKind

    @Serializable
    data class ColdFlowCompleted(override val callId: String) : RemotingMessageKind
}
