package com.solvonex.app

/// Converts Wisp's user-facing VPN app policy into Android's VpnService model.
///
/// Android has two mutually exclusive per-app policies:
/// - allowed list: default is outside the tunnel, only these UIDs are inside;
/// - disallowed list: default is inside the tunnel, these UIDs are outside.
data class VpnAppRoutingPlan(
    val allowed: List<String>?,
    val disallowed: List<String>,
) {
    companion object {
        fun create(
            ownPackage: String,
            allowed: List<String>?,
            disallowed: List<String>,
            isInstalled: (String) -> Boolean,
        ): VpnAppRoutingPlan {
            if (allowed != null) {
                // Passing both lists throws IllegalArgumentException.
                require(disallowed.isEmpty()) { "Conflicting per-app VPN modes" }
                val installedAllowed = allowed
                    .distinct()
                    .filter { it != ownPackage && isInstalled(it) }
                // With no allowed apps Android would route every app through the tunnel, so this
                // throws instead.
                if (installedAllowed.isEmpty()) {
                    throw IllegalStateException(
                        "No installed apps selected for VPN; select an app in App Routing",
                    )
                }
                return VpnAppRoutingPlan(allowed = installedAllowed, disallowed = emptyList())
            }
            // The app itself always stays outside the tunnel.
            val installedDisallowed = (disallowed + ownPackage)
                .distinct()
                .filter { isInstalled(it) }
            return VpnAppRoutingPlan(allowed = null, disallowed = installedDisallowed)
        }
    }
}
