/*
 * Merges separately reported default-network, usability and signature events into one key.
 * currentPath returns "id|signature" only when the default network has a stored signature and is
 * usable, and returns null otherwise.
 */
package com.solvonex.app

private data class Path(val usable: Boolean = false, val signature: String? = null)

class PhysicalNetworkState {
    var defaultNetwork: String? = null
        private set
    private val paths = mutableMapOf<String, Path>()

    fun defaultAvailable(id: String) { defaultNetwork = id }
    /**
     * A loss of a network that is no longer the default leaves the newer default in place.
     */
    fun defaultLost(id: String) { if (defaultNetwork == id) defaultNetwork = null }
    fun capabilities(id: String, usable: Boolean) {
        paths[id] = (paths[id] ?: Path()).copy(usable = usable)
    }
    fun properties(id: String, signature: String) {
        paths[id] = (paths[id] ?: Path()).copy(signature = signature)
    }
    fun lost(id: String) { paths.remove(id) }

    fun currentPath(): String? {
        val id = defaultNetwork ?: return null
        val entry = paths[id] ?: return null
        val signature = entry.signature ?: return null
        // For example, default "n1" with signature "s" and usable true gives "n1|s".
        return "$id|$signature".takeIf { entry.usable }
    }
}
