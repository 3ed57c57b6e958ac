/*
 * Names a remote call by service and method ids; toString joins them with a dot, as "svc.get".
 */
package solteria.remoting.core

import kotlinx.serialization.Serializable

@Serializable
data class ServiceLocator(val serviceId: String, val methodId: String) {

    override fun toString(): String {
        return "$serviceId.$methodId"
    }
}
