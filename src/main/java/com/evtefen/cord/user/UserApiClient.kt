/*
 * Groups the user-profile requests. Each suspend function forwards to a top-level request function
 * and returns its result unchanged. Every call except requestPersonalInfoDownload takes the token
 * as its first parameter, while the called functions expect it in different places, some first and
 * others last.
 */
package com.evtefen.cord.user

import com.evtefen.cord.updateUserInfoInBackground
import com.evtefen.cord.uploadAvatarWithToken
import java.io.File

/**
 * 用户信息接口，转交给 com.evtefen.cord 中的请求函数（token 在前，按各函数的参数顺序传递）
 */
object UserApiClient {
    suspend fun getUserInfo(token: String) = com.evtefen.cord.getUserInfo(token)
    suspend fun updateUserInfo(token: String, nickname: String?, avatar: String?) = updateUserInfoInBackground(token, nickname, avatar)
    suspend fun uploadAvatar(token: String, imageFile: File) = uploadAvatarWithToken(imageFile, token)
    /**
     * Two tokens meet here: verifyToken goes first and the session token last, and swapping them
     * sends each one in the other's place.
     */
    suspend fun changePhone(token: String, verifyToken: String) = com.evtefen.cord.changePhone(verifyToken, token)
    suspend fun changePassword(token: String, oldPassword: String?, newPassword: String) = com.evtefen.cord.changePassword(oldPassword, newPassword, token)
    suspend fun getPersonalInfoOverview(token: String, timeRange: String) = com.evtefen.cord.getPersonalInfoOverview(timeRange, token)
    suspend fun getPersonalInfoDetail(token: String, infoType: String, timeRange: String) = com.evtefen.cord.getPersonalInfoDetail(infoType, timeRange, token)
    suspend fun logPersonalInfoUsage(token: String, infoType: String, scenario: String, deviceInfo: Map<String, String>?) = com.evtefen.cord.logPersonalInfoUsage(token, infoType, scenario, deviceInfo)
    suspend fun requestPersonalInfoDownload(email: String) = com.evtefen.cord.requestPersonalInfoDownload(email)
}
