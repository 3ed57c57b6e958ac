/*
 * Server-side dispatcher for the "EchoService" ID. The descriptor map pairs each method ID with
 * the serializers for its parameter and result, and processCall casts the decoded parameter to the
 * client proxy's parameter class before invoking echo on the target.
 */
package solteria.remoting.core

import kotlinx.serialization.builtins.serializer

import xyz.solteria.remoting.api.internal.RemoteCallHandlerImplementor
import xyz.solteria.remoting.api.internal.RemotingMethodDescriptor

internal class EchoServiceRemoteCallHandler(private val target: EchoService) :
    RemoteCallHandlerImplementor<EchoService> {
    override suspend fun processCall(methodId: String, parameter: Any): Any? = when (methodId) {
        "echo_0" ->
            target.echo((parameter as EchoServiceClientProxy.Parameter_echo_cid0).message)

        else -> error("Invalid method ID: $methodId")
    }

    override val serviceId: String = "EchoService"

    override val methodDescriptors: Map<String, RemotingMethodDescriptor> = listOf(
        RemotingMethodDescriptor.SynchronousCall(
            memberId = "echo_0",
            parameterSerializer = EchoServiceClientProxy.Parameter_echo_cid0.serializer(),
            returnTypeSerializer = String.serializer()
        )
    ).associateBy { it.memberId }
}
