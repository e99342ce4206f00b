/*
 * Callbacks for a push message arriving and for its notification being tapped.
 */
package com.evtefen.cord.push

interface PushMessageCallback {
    fun onMessageReceived(message: PushMessage)
    fun onNotificationClicked(message: PushMessage)
}
