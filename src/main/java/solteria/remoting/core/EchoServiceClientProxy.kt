/*
 * Implements EchoService on the client by sending each echo call through the RemotingClient, with
 * the argument wrapped in a serializable value class and tagged with a service ID and method ID
 * that the server handler must match.
 */
package solteria.remoting.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlin.jvm.JvmInline

import xyz.solteria.remoting.api.RemotingClient
import xyz.solteria.remoting.api.internal.RemotingClientCallSupport
import xyz.solteria.remoting.api.internal.RemotingClientFlowSupport

internal class EchoServiceClientProxy(private val remotingClient: RemotingClient) : EchoService {

    override suspend fun echo(message: String): String =
        remotingClientCallSupport.call(
            serviceId, "echo_0", Parameter_echo_cid0(message), Parameter_echo_cid0.serializer(), String.serializer()
        )

    @Serializable
    @JvmInline
    value class Parameter_echo_cid0(val message: String)

    private val serviceId: String = "EchoService"

    /**
     * The cast runs on each access, so a client that lacks this support throws ClassCastException
     * at the first call rather than at construction.
     */
    private val remotingClientCallSupport: RemotingClientCallSupport
        get() = remotingClient as RemotingClientCallSupport

    @Suppress("unused")
    private val remotingClientFlowSupport: RemotingClientFlowSupport
        get() = remotingClient as RemotingClientFlowSupport
}
