/*
 * Exposes refreshState on ChannelManager and returns its result unchanged.
 */
package com.obnemex.app

internal suspend fun ChannelManager.managerDelegate(): Any? {
    return refreshState()
}
