/*
 * Factory extensions on the service companion: one builds a client proxy over a RemotingClient,
 * and the other wraps a local implementation so it can serve incoming calls.
 */
@file:JvmName("EchoServiceClientProxyKt")

package solteria.remoting.core

import xyz.solteria.remoting.api.RemotingClient
import xyz.solteria.remoting.api.internal.RemoteCallHandler

fun EchoService.Companion.clientProxy(remotingClient: RemotingClient): EchoService =
    EchoServiceClientProxy(remotingClient)

fun EchoService.Companion.remoteCallHandler(target: EchoService): RemoteCallHandler<EchoService> =
    EchoServiceRemoteCallHandler(target)
