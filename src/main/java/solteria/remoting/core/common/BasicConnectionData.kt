/*
 * The one property every connection record exposes: its connection id.
 */
package solteria.remoting.core.common

import xyz.solteria.remoting.api.RemoteConnectionId

interface BasicConnectionData {

    val connectionId: RemoteConnectionId
}
