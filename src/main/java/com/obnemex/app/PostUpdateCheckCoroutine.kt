/*
 * Creates a SelfHealStarter for the binder and hands it to PostUpdateSelfCheck, which runs on the
 * IO dispatcher while run suspends.
 */
package com.obnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PostUpdateCheckCoroutine(
    private val binder: MainScreenBinder,
) {
    suspend fun run() {
        val activity = binder.hostActivity
        val selfHeal = SelfHealStarter(binder, null)
        withContext(Dispatchers.IO) {
            PostUpdateSelfCheck(activity, selfHeal).run()
        }
    }
}
