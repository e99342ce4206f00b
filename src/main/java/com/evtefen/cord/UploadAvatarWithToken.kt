/*
 * Runs uploadAvatarRequest with the image file and token on Dispatchers.IO and hands back its
 * Result.
 */
package com.evtefen.cord

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAvatarWithToken(imageFile: File, token: String): Result<String> {
    return withContext(Dispatchers.IO) {
        uploadAvatarRequest(imageFile, token)
    }
}
