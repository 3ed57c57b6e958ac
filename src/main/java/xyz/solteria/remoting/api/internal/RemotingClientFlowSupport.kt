/*
 * Requests the Flow returned by a remote method. The values of the returned Flow come from the
 * remote side, over the conversation that callId names.
 */
package xyz.solteria.remoting.api.internal

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

interface RemotingClientFlowSupport {

    suspend fun <T : Any, P : Any, F : Any> requestIncomingColdFlow(
        serviceKClass: KClass<T>,
        methodKFunction: KFunction<Flow<F>>,
        serviceId: String,
        methodId: String,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        flowValueDeserializer: KSerializer<F>,
        callId: String
    ): Flow<out F>
}
