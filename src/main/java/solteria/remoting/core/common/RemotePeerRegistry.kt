/*
 * Read view of the connected peers, keyed by connection id.
 */
package solteria.remoting.core.common

import xyz.solteria.remoting.api.RemoteConnectionId

interface RemotePeerRegistry {

    val connectedPeers: Map<RemoteConnectionId, RemoteConnectionData>
}
