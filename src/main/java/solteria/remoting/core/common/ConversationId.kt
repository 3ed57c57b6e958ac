/*
 * Alias for plain strings that identify a conversation.
 */
package solteria.remoting.core.common

typealias ConversationId = String
