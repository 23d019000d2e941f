package com.obnemex.app

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class AppStateHolderTest {

    // A failed VPN start (VpnStartCoroutine) goes through AppStateHolder.updateState; a collector
    // of sharedState, as the main screen's status renderer is, must receive the new snapshot.
    @Test
    fun startFailureReachesStateCollector() = runBlocking {
        val before = AppStateHolder.sharedState.value
        val seen = async(start = CoroutineStart.UNDISPATCHED) {
            AppStateHolder.sharedState.drop(1).first()
        }

        AppStateHolder.updateState(StateReducer(1, IllegalStateException("core died")))

        val after = withTimeout(5_000) { seen.await() }
        assertSame(after, AppStateHolder.sharedState.value)
        assertFalse(after.connected)
        assertFalse(after.connecting)
        assertEquals("Ошибка: core died", after.statusNote)
        // Fields outside the reducer's mask are carried over unchanged.
        assertSame(before.networkEnv, after.networkEnv)
        assertEquals(before.activeTag, after.activeTag)
    }
}
