/*
 * An initializer that does nothing when invoked.
 */
package solteria.remoting.core.client

object EmptyLoggerInitializer : () -> Unit {
    override fun invoke() = Unit
}
