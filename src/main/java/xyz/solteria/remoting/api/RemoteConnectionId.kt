/*
 * Connection ids are plain strings, compared and hashed as such.
 */
package xyz.solteria.remoting.api

typealias RemoteConnectionId = String
