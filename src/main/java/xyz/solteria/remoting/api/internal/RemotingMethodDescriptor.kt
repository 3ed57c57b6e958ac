package xyz.solteria.remoting.api.internal

import kotlinx.serialization.KSerializer

sealed interface RemotingMethodDescriptor {

    val memberId: String

    val parameterSerializer: KSerializer<*>

    data class SynchronousCall(
        override val memberId: String,
        override val parameterSerializer: KSerializer<*>,
        val returnTypeSerializer: KSerializer<*>
    ) : RemotingMethodDescriptor

    /**
     * A method returning a cold Flow, whose values are streamed back to the caller.
     */
    data class ColdFlow(
        override val memberId: String,
        override val parameterSerializer: KSerializer<*>,
        val flowValueSerializer: KSerializer<*>
    ) : RemotingMethodDescriptor
}
