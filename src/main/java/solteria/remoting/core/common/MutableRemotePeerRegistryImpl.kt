/*
 * Keeps the currently connected peers in a concurrent map keyed by connection id, and logs each
 * add and remove at debug level. Readers get the map through connectedPeers, while addConnection
 * and removeConnection change it.
 */
package solteria.remoting.core.common

import solteria.logging.api.LoggerFactory
import solteria.logging.api.LoggerFactory.Companion.getLogger
import solteria.util.stdlib.collection.ConcurrentHashMap
import solteria.util.stdlib.collection.ConcurrentMutableMap

import xyz.solteria.remoting.api.RemoteConnectionId

class MutableRemotePeerRegistryImpl(loggerFactory: LoggerFactory) : MutableRemotePeerRegistry {

    private val logger = loggerFactory.getLogger()

    private val _connectedPeers: ConcurrentMutableMap<RemoteConnectionId, RemoteConnectionData> = ConcurrentHashMap()

    /**
     * Returns the backing map itself under a read-only type, so readers see later additions and
     * removals.
     */
    override val connectedPeers: Map<RemoteConnectionId, RemoteConnectionData>
        get() = _connectedPeers

    override fun addConnection(
        remoteConnectionId: RemoteConnectionId,
        remoteConnectionData: RemoteConnectionData
    ) {
        logger.debug { "Adding connection: " / remoteConnectionId }
        // check throws IllegalStateException if the id is already registered, so an existing entry
        // is never silently replaced.
        _connectedPeers.compute(remoteConnectionId) { _, previousValue ->
            check(previousValue == null)
            remoteConnectionData
        }
    }

    override fun removeConnection(remoteConnectionId: RemoteConnectionId) {
        logger.debug { "Removing connection: " / remoteConnectionId }
        _connectedPeers.remove(remoteConnectionId)
    }
}
