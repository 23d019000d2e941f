package com.obnemex.app

import android.content.Context
import app.vpn.util.VpnUtils
import java.io.File

/**
 * Sends the queued diagnostics reports (filesDir/pending_diag, one .json file each) with
 * ProbeUtils.postReport and deletes each one a server took (HTTP 200); the rest stay queued for a
 * later run. The upload path is named nowhere in the code: the reports go as POST
 * <server>/api/v1/diag to the API servers (ActivationRepository.SERVER_URLS) and, when [viaTunnel]
 * (the VPN is up), to http://probe.internal/api/v1/diag through the local proxy ports, as the lease
 * request does. flush returns (sent, still queued).
 */
class PendingDiagnosticsUploader(private val context: Context, private val viaTunnel: Boolean) {
    fun flush(): Pair<Int, Int> {
        val files = File(context.filesDir, "pending_diag").listFiles(JsonFileFilter(0))?.sortedBy { it.name } ?: return 0 to 0
        val label = VpnUtils.loadSettings(context).deviceLabel
        var sent = 0
        for (file in files) {
            val body = file.readText(Charsets.UTF_8)
            val delivered = ActivationRepository.SERVER_URLS.any { ProbeUtils.postReport("$it/api/v1/diag", body, null, label) } ||
                (viaTunnel && ConfigFetcher.ports.any { ProbeUtils.postReport("http://probe.internal/api/v1/diag", body, it, label) })
            // A report no server took ends the round: the network refuses, so the rest wait too.
            if (!delivered) break
            file.delete()
            sent++
        }
        return sent to files.size - sent
    }
}
