// Stand-in for the maker's utility library (solteria.util.stdlib), which is not published: a URL
// parsed by java.net.URI.
package solteria.util.stdlib

import java.net.URI

class Url(url: String) {

    private val uri = URI(url)

    override fun toString(): String = uri.toString()
}
