/*
 * Loads the native library and exposes its byte-array node check entry point.
 */
package com.solvonex.app

object NodeProbeNative {
  init { System.loadLibrary("mihomo") }
  @JvmStatic external fun testNode(request: ByteArray): ByteArray
}
