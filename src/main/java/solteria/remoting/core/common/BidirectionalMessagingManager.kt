package solteria.remoting.core.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import solteria.remoting.core.ServiceLocator

/**
 * Sends calls over one connection and serves the calls that come in on it; its scope lives as long
 * as the connection.
 */
interface BidirectionalMessagingManager : CoroutineScope {

    suspend fun <P, R> call(
        serviceLocator: ServiceLocator,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        resultDeserializer: KSerializer<R>
    ): R

    /**
     * A cold Flow: each collection sends the request under callId and emits the remote Flow's values.
     */
    fun <P, F> requestColdFlowResult(
        serviceLocator: ServiceLocator,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        flowValueDeserializer: KSerializer<F>,
        callId: String
    ): Flow<F>
}
