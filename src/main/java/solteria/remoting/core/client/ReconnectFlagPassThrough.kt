/*
 * A suspending function that returns the reconnect flag it is given, unchanged.
 */
package solteria.remoting.core.client

internal class ReconnectFlagPassThrough : suspend (Boolean) -> Boolean {
    override suspend fun invoke(shouldReconnect: Boolean): Boolean {
        return shouldReconnect
    }
}
