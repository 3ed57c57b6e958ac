package solteria.remoting.core.client

import solteria.remoting.core.common.DelegatingRemotingClient

/**
 * The RemotingClient handed to a block that runs over one persistent connection: every call goes to
 * that connection's manager.
 */
typealias PersistentRemotingConnectionImpl = DelegatingRemotingClient
