/*
 * Moves the blocking HTTP call in verifyOfflineTokenOnIo onto Dispatchers.IO and returns its
 * Result to the suspended caller.
 */
package com.evtefen.cord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyOfflineTokenWithToken(offlineToken: String, accessToken: String): Result<OfflineTokenVerifyResult> {
    return withContext(Dispatchers.IO) {
        verifyOfflineTokenOnIo(offlineToken, accessToken)
    }
}
