package solteria.remoting.core.common

import xyz.solteria.remoting.api.RemoteConnectionId
import xyz.solteria.remoting.api.RemotingClient

/**
 * A connected peer; reverseRemotingClient calls the other end of the connection.
 */
data class RemoteConnectionData(
    override val connectionId: RemoteConnectionId,
    val reverseRemotingClient: RemotingClient
) : BasicConnectionData
