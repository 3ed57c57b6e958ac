// Stand-in for the maker's utility library (solteria.util.stdlib.collection), which is not
// published: hands on to java.util.concurrent.
package solteria.util.stdlib.collection

typealias ConcurrentMutableMap<K, V> = java.util.concurrent.ConcurrentMap<K, V>

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
