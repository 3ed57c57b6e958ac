/*
 * Unchecked exception type with no message or cause attached.
 */
package solteria.remoting.core.common

class MessagingChannelDisconnectedException :
    RuntimeException()
