/*
 * Opens one WebSocket session at the given URL through the client's HTTP support, using the
 * client's codec. A new MessageLoopSession handles the open connection.
 */
package solteria.remoting.core.client

import kotlin.jvm.internal.Ref
import solteria.util.stdlib.Url
import kotlinx.coroutines.CoroutineScope
import xyz.solteria.remoting.api.RemoteConnectionId

internal class MessageLoopStarter(
    private val client: WebSocketRemotingClientImpl,
    private val wsUrl: String,
    private val connectionIdForClosing: Ref.ObjectRef<RemoteConnectionId?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs one WebSocket session.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each call parses wsUrl into a Url and builds a fresh session callback, while the
        // connection-id Ref stays shared.
        client.httpSupportImplementor.runInSession(
            Url(wsUrl),
            client.messageCodec,
            MessageLoopSession(connectionIdForClosing, client)
        )
    }
}
