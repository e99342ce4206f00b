/*
 * Forwards to sendUpdateUserInfo, with the token moved to the first parameter.
 */
package com.evtefen.cord

suspend fun updateUserInfoInBackground(
    token: String,
    nickname: String?,
    avatar: String?,
) = sendUpdateUserInfo(nickname, avatar, token)
