/*
 * Adapts the remoting client interfaces to a BidirectionalMessagingManager. Each call packs its
 * serviceId and methodId into a ServiceLocator. It then forwards that locator to the manager,
 * together with the parameter and its serializers. The returned value or flow is passed back
 * unchanged, and the class keeps no state beyond the manager reference.
 */
package solteria.remoting.core.common

import kotlin.reflect.KClass
import kotlin.reflect.KFunction

import solteria.remoting.core.ServiceLocator

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

import xyz.solteria.remoting.api.RemotingClient
import xyz.solteria.remoting.api.internal.RemotingClientCallSupport
import xyz.solteria.remoting.api.internal.RemotingClientFlowSupport

class DelegatingRemotingClient(
    private val bidirectionalMessagingManager: BidirectionalMessagingManager
) : RemotingClient, RemotingClientCallSupport, RemotingClientFlowSupport {

    /**
     * Only the string ids, the parameter, the serializers and the callId reach the manager.
     * serviceKClass and methodKFunction are not passed on.
     */
    override suspend fun <T : Any, P : Any, F : Any> requestIncomingColdFlow(
        serviceKClass: KClass<T>,
        methodKFunction: KFunction<Flow<F>>,
        serviceId: String,
        methodId: String,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        flowValueDeserializer: KSerializer<F>,
        callId: String
    ): Flow<out F> = bidirectionalMessagingManager.requestColdFlowResult(
        ServiceLocator(serviceId, methodId),
        parameter,
        parameterSerializer,
        flowValueDeserializer,
        callId
    )

    override suspend fun <P, R> call(
        serviceId: String,
        methodId: String,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        resultDeserializer: KSerializer<R>
    ): R =
        bidirectionalMessagingManager.call(
            ServiceLocator(serviceId, methodId),
            parameter,
            parameterSerializer,
            resultDeserializer
        )
}
