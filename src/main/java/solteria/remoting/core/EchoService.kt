/*
 * Remotely callable echo contract; its empty companion hosts the factory extensions for the client
 * proxy and call handler.
 */
package solteria.remoting.core

import xyz.solteria.remoting.api.SupportsRemoting

@SupportsRemoting
interface EchoService {

    companion object {}

    suspend fun echo(message: String): String
}
