package xyz.solteria.remoting.api

/**
 * Carries remote calls; what it supports is told by the internal *Support interfaces it implements.
 */
interface RemotingClient
