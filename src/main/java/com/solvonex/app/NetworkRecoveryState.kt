package com.solvonex.app

class NetworkRecoveryState {
  var generation = 0L
    private set
  var path: String? = null
    private set
  private var initialized = false
  var needsRecovery = false
    private set

  fun update(next: String?, force: Boolean = false): Boolean {
    // Repeating the current path is ignored unless forced; the very first call always records.
    if (initialized && next == path && !force) return false
    // Any change after the first observed path, or a lost path, needs recovery.
    if (initialized || next == null) needsRecovery = true
    initialized = true
    path = next
    generation++
    return next != null && needsRecovery
  }

  /**
   * An epoch goes stale once the path changes or is lost.
   */
  fun isCurrent(epoch: Long) = generation == epoch && path != null

  fun recovered() {
    needsRecovery = false
  }
}
