/*
 * Shows a short start toast, then runs NetworkDiagnosticsJob for testType on the IO dispatcher
 * with a StateTransform2(6) logger, and reports the job's statusMessage in a long toast once it
 * returns.
 */
package com.obnemex.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiagnosticsStartCoroutine(
    private val owner: MainScreenBinder,
    private val testType: String,
) {
    suspend fun run() {
        val activity = owner.hostActivity
        Toast.makeText(activity, "Диагностика запущена...", Toast.LENGTH_SHORT).show()
        val logger = StateTransform2(6)
        val result = withContext(Dispatchers.IO) {
            // The cast needs StateTransform2 to be a (String) -> Unit; if it is not, a
            // ClassCastException is thrown and no diagnostics run.
            NetworkDiagnosticsJob(activity, testType, logger as (String) -> Unit).invoke()
        }
        Toast.makeText(activity, result.statusMessage, Toast.LENGTH_LONG).show()
    }
}
