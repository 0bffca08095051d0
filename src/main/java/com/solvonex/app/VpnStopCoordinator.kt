/*
 * Runs a stop's cleanup and then its completion off the caller's thread, by default on one shared
 * daemon thread, so stops from all instances run one at a time.
 */
package com.solvonex.app

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VpnStopCoordinator(
    private val worker: Executor = stopWorker,
) {
    fun stop(
        cleanup: () -> Unit,
        completion: () -> Unit,
    ) {
        worker.execute {
            try {
                cleanup()
            } finally {
                // Runs even when cleanup throws.
                completion()
            }
        }
    }

    companion object {
        private val stopWorker: ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "WispVpnStop").apply { isDaemon = true }
            }
    }
}
