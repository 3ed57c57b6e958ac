/*
 * Registry view that also lets callers add and remove connection data, keyed by
 * RemoteConnectionId.
 */
package solteria.remoting.core.common

import xyz.solteria.remoting.api.RemoteConnectionId

interface MutableRemotePeerRegistry : RemotePeerRegistry {

    fun addConnection(remoteConnectionId: RemoteConnectionId, remoteConnectionData: RemoteConnectionData)

    fun removeConnection(remoteConnectionId: RemoteConnectionId)
}
