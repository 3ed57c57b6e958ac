/*
 * Describes a newly established connection: its id, a RemotingClient for calling back the other
 * way, and a CoroutineScope.
 */
package solteria.remoting.core.common

import kotlinx.coroutines.CoroutineScope

import xyz.solteria.remoting.api.RemoteConnectionId
import xyz.solteria.remoting.api.RemotingClient

data class NewConnectionData(
    override val connectionId: RemoteConnectionId,
    val reverseRemotingClient: RemotingClient,
    val coroutineScope: CoroutineScope
) : BasicConnectionData
