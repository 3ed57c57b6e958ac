/*
 * Sends one call, named by service and method id, and returns its decoded result.
 */
package xyz.solteria.remoting.api.internal

import kotlinx.serialization.KSerializer

interface RemotingClientCallSupport {

    suspend fun <P, R> call(
        serviceId: String,
        methodId: String,
        parameter: P,
        parameterSerializer: KSerializer<P>,
        resultDeserializer: KSerializer<R>
    ): R
}
