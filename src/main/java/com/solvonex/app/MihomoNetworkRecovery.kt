/*
 * Loads the native library and exposes its network reset and verify calls.
 */
package com.solvonex.app

object MihomoNetworkRecovery {
  init {
    System.loadLibrary("mihomo")
  }

  external fun resetNetwork(): Int

  external fun verifyNetwork(): Int
}
