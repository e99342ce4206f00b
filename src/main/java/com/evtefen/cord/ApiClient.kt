/*
 * Sends every network call the app makes through one singleton object. Calls tied to an account go
 * through executeWithTokenRefresh. That helper first attempts a token refresh, then reads the
 * current access token, passes it into the delegated request lambda, and finally inspects a 401
 * failure to decide whether to run kicked-out handling. Calls not tied to an account skip that
 * gate; they only switch to Dispatchers.IO and call their request function directly. Every public
 * method returns a Result, so failures from the token gate arrive as ApiException values instead
 * of thrown exceptions.
 */
package com.evtefen.cord

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * API客户端 - 统一的HTTP请求入口
 *
 * 【功能范围】
 * - 认证：登录、验证码、token刷新、离线token校验
 * - 用户信息：用户信息获取、更新、头像上传、换绑手机号、修改密码
 * - 个人信息控制：概览获取、详情获取、使用日志上报、个人信息导出
 * - 注销账号：发起注销、取消注销、获取注销状态
 * - VIP服务：价格获取、订单创建、订单状态查询、支付订单查询、VIP状态查询
 * - 推送服务：Token注册、取消注册、获取推送配置
 * - 反馈：提交反馈、获取反馈列表
 * - 版本检查：检查应用版本更新、上报版本检查日志
 * - 阿里云配置、阿里云鉴权Token
 * - 文档：分类、列表、详情
 */
object ApiClient {

    private const val TAG = "ApiClient"
    /**
     * BASE_URL is a public const, so the compiler inlines its string into every caller that
     * references it; changing it requires recompiling those callers.
     */
    const val BASE_URL = "https://service.example/api/v1"

    // ================= OkHttp 客户端 =================

    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Gson and the JSON media type are shared for the object's lifetime. toMediaType runs once,
     * when ApiClient is first accessed, and a malformed media-type string there would make that
     * first access fail.
     */
    internal val gson = Gson()
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // ================= HTTP辅助方法 =================

    /**
     * 在需要时刷新token后执行请求；遇到401且提示被踢下线/登录过期时触发下线处理
     */
    private suspend fun <T> executeWithTokenRefresh(
        apiCall: suspend (String) -> Result<T>
    ): Result<T> {
        // The refresh attempt must run before getAccessToken below, so the token handed to apiCall
        // is the one in place after any refresh.
        val refreshResult = TokenManager.refreshTokenIfNeeded()
        if (!refreshResult) {
            // A failed refresh splits two ways. Kicked-out returns code 4011 and also calls
            // ActivityManager.handleKickedOut. Plain expiry returns code 401 without calling the
            // handler. In both cases apiCall is never invoked.
            val isKickedOut = TokenManager.checkKickedOutStatus()
            if (isKickedOut) {
                ActivityManager.handleKickedOut()
                return Result.failure(ApiException(4011, "您的账号已在其他设备登录，请重新登录"))
            } else {
                return Result.failure(ApiException(401, "登录已过期，请重新登录"))
            }
        }

        // The token is read only after the refresh succeeded. Both a null and an empty string end
        // the call with a 401 "未登录" failure, without touching the network.
        val token = TokenManager.getAccessToken()
        if (token.isNullOrEmpty()) {
            return Result.failure(ApiException(401, "未登录"))
        }

        // The lambda receives the token as its only input. Its Result is returned unchanged at the
        // end, whether or not kicked-out handling fires.
        val result = apiCall(token)

        result.exceptionOrNull()?.let { error ->
            if (error is ApiException && error.code == 401) {
                val errorMsg = error.message ?: ""
                // The check is a substring match on the message. For example, "登录已过期" matches via
                // "登录" and triggers kick-out, while a 401 with a message such as "token无效" matches
                // none of the three keywords and is returned without any handling. A null message
                // becomes "" and never matches.
                if (errorMsg.contains("其他设备") || errorMsg.contains("登录") || errorMsg.contains("过期")) {
                    // The kicked-out flag is set before the handler runs. The caller still
                    // receives the original failure.
                    TokenManager.setKickedOutFlag()
                    ActivityManager.handleKickedOut()
                }
            }
        }

        return result
    }

    // ================= 认证接口 =================

    /**
     * 验证Token - 委托给 AuthApiClient
     */
    suspend fun verifyToken(
        token: String,
        loginType: Int = 1,
        deviceId: String,
        deviceName: String
    ): Result<LoginResponse> = withContext(Dispatchers.IO) {
        // This call is outside the token gate: the caller supplies the token to verify explicitly,
        // and the work only moves to the IO dispatcher.
        com.evtefen.cord.auth.AuthApiClient.verifyToken(
            token, loginType, deviceId, deviceName
        )
    }

    /**
     * 发送短信验证码 - 委托给 AuthApiClient
     */
    suspend fun sendSmsCode(phone: String): Result<SmsCodeResponse> = withContext(Dispatchers.IO) {
        // Sending an SMS code needs no session, so it runs without the token gate.
        com.evtefen.cord.auth.AuthApiClient.sendSmsCode(phone)
    }

    /**
     * 验证码登录 - 委托给 AuthApiClient
     */
    suspend fun loginWithSmsCode(
        phone: String,
        code: String,
        deviceId: String,
        deviceName: String
    ): Result<LoginResponse> = withContext(Dispatchers.IO) {
        // Like the other login methods, this produces a LoginResponse without using the token
        // gate.
        com.evtefen.cord.auth.AuthApiClient.loginWithSmsCode(
            phone, code, deviceId, deviceName
        )
    }

    /**
     * 密码登录 - 委托给 AuthApiClient
     */
    suspend fun loginWithPassword(
        phone: String,
        password: String,
        deviceId: String,
        deviceName: String
    ): Result<LoginResponse> = withContext(Dispatchers.IO) {
        com.evtefen.cord.auth.AuthApiClient.loginWithPassword(
            phone, password, deviceId, deviceName
        )
    }

    /**
     * 刷新Token - 委托给 AuthApiClient
     */
    suspend fun refreshToken(
        token: String,
        deviceId: String
    ): Result<TokenRefreshResponse> = withContext(Dispatchers.IO) {
        // The refresh call takes its token as an argument and does not go through
        // executeWithTokenRefresh. That gate calls TokenManager.refreshTokenIfNeeded, not this
        // method.
        com.evtefen.cord.auth.AuthApiClient.refreshToken(token, deviceId)
    }

    /**
     * 验证离线令牌 - 委托给 AuthApiClient
     */
    suspend fun verifyOfflineToken(offlineToken: String): Result<OfflineTokenVerifyResult> =
        executeWithTokenRefresh { token ->
            com.evtefen.cord.auth.AuthApiClient.verifyOfflineToken(token, offlineToken)
        }

    // ================= 用户信息接口 =================

    /**
     * 获取用户信息 - 委托给 UserApiClient
     */
    suspend fun getUserInfo(): Result<UserInfo> = executeWithTokenRefresh { token ->
        com.evtefen.cord.user.UserApiClient.getUserInfo(token)
    }

    /**
     * 更新用户信息 - 委托给 UserApiClient
     */
    suspend fun updateUserInfo(
        nickname: String? = null,
        avatar: String? = null
    ): Result<UserInfo> = executeWithTokenRefresh { token ->
        com.evtefen.cord.user.UserApiClient.updateUserInfo(token, nickname, avatar)
    }

    /**
     * 上传头像 - 委托给 UserApiClient
     */
    suspend fun uploadAvatar(imageFile: File): Result<String> =
        executeWithTokenRefresh { token ->
            com.evtefen.cord.user.UserApiClient.uploadAvatar(token, imageFile)
        }

    /**
     * 换绑手机号 - 委托给 UserApiClient
     */
    suspend fun changePhone(verifyToken: String): Result<String> =
        executeWithTokenRefresh { token ->
            com.evtefen.cord.user.UserApiClient.changePhone(token, verifyToken)
        }

    /**
     * 修改/重置密码 - 委托给 UserApiClient
     */
    suspend fun changePassword(
        oldPassword: String?,
        newPassword: String
    ): Result<Unit> = executeWithTokenRefresh { token ->
        com.evtefen.cord.user.UserApiClient.changePassword(token, oldPassword, newPassword)
    }

    // ================= 个人信息控制 =================

    /**
     * 获取个人信息概览 - 委托给 UserApiClient
     */
    suspend fun getPersonalInfoOverview(timeRange: String = "year"): Result<PersonalInfoOverviewResponse> =
        executeWithTokenRefresh { token ->
            com.evtefen.cord.user.UserApiClient.getPersonalInfoOverview(token, timeRange)
        }

    /**
     * 获取单类信息详情 - 委托给 UserApiClient
     */
    suspend fun getPersonalInfoDetail(infoType: String, timeRange: String = "year"): Result<PersonalInfoDetail> =
        executeWithTokenRefresh { token ->
            com.evtefen.cord.user.UserApiClient.getPersonalInfoDetail(token, infoType, timeRange)
        }

    /**
     * 记录个人信息使用日志 - 委托给 UserApiClient
     */
    suspend fun logPersonalInfoUsage(
        infoType: String,
        scenario: String,
        deviceInfo: Map<String, String>? = null
    ): Result<Unit> = executeWithTokenRefresh { token ->
        com.evtefen.cord.user.UserApiClient.logPersonalInfoUsage(token, infoType, scenario, deviceInfo)
    }

    /**
     * 申请个人信息导出 - 委托给 UserApiClient
     */
    suspend fun requestPersonalInfoDownload(email: String): Result<PersonalInfoDownloadResponse> =
        executeWithTokenRefresh { _ ->
            // Only the email is forwarded; the request reads the access token the gate left in place.
            com.evtefen.cord.user.UserApiClient.requestPersonalInfoDownload(email)
        }

    // ================= 注销账号接口 =================

    /**
     * 发起账号注销
     */
    suspend fun requestDeactivation(reason: String? = null): Result<DeactivationResponse> =
        executeWithTokenRefresh { token ->
            requestDeactivationRequest(token, reason)
        }

    /**
     * 取消账号注销
     */
    suspend fun cancelDeactivation(): Result<Unit> = executeWithTokenRefresh { token ->
        cancelDeactivationRequest(token)
    }

    /**
     * 获取注销状态
     */
    suspend fun getDeactivationStatus(): Result<DeactivationStatus> =
        executeWithTokenRefresh { token ->
            getDeactivationStatusRequest(token)
        }

    // ================= 推送服务接口 =================

    /**
     * 注册推送令牌
     */
    suspend fun registerPushToken(
        deviceId: String,
        pushToken: String,
        provider: String,
        deviceType: String = "android",
        appVersion: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Push registration runs without the token gate. deviceType defaults to "android" when the
        // caller omits it.
        registerPushTokenRequest(deviceId, pushToken, provider, deviceType, appVersion)
    }

    /**
     * 删除推送令牌
     */
    suspend fun unregisterPushToken(
        deviceId: String,
        provider: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // A null provider is forwarded unchanged to the request function.
        unregisterPushTokenRequest(deviceId, provider)
    }

    /**
     * 获取推送配置
     */
    suspend fun getPushConfig(): Result<PushConfigResponse> = withContext(Dispatchers.IO) {
        // Fetching the push config needs no session and takes no arguments.
        getPushConfigRequest()
    }

    // ================= 反馈接口 =================

    /**
     * 提交反馈
     */
    suspend fun submitFeedback(
        title: String,
        content: String,
        contactInfo: String? = null
    ): Result<FeedbackResponse> = executeWithTokenRefresh { _ ->
        // The request reads the access token the gate left in place; a null contactInfo is passed
        // through as is.
        submitFeedbackRequest(title, content, contactInfo)
    }

    /**
     * 获取反馈列表
     */
    suspend fun getFeedbackList(): Result<FeedbackListResponse> =
        executeWithTokenRefresh { _ ->
            // The request reads the access token the gate left in place, on the IO dispatcher.
            getFeedbackListRequest()
        }

    // ================= 版本检查接口 =================

    /**
     * 检查应用版本更新
     */
    suspend fun checkVersionUpdate(
        currentVersion: String,
        currentVersionCode: Int,
        channel: String,
        deviceId: String
    ): Result<VersionInfoResponse> = withContext(Dispatchers.IO) {
        // The version check runs without the token gate and forwards the version name, version
        // code and channel.
        checkVersionUpdateRequest(currentVersion, currentVersionCode, channel)
    }

    /**
     * 上报版本检查日志
     */
    suspend fun reportVersionCheckLog(request: VersionLogRequest): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The log request object is passed through whole, with no token attached.
            reportVersionCheckLogRequest(request)
        }

    // ================= 阿里云配置接口 =================

    /**
     * 获取阿里云配置
     */
    suspend fun getAliyunConfig(
        platform: String = "android",
        env: String = "prod"
    ): Result<AliyunConfig> = withContext(Dispatchers.IO) {
        // Defaults "android" and "prod" apply when the caller omits platform and env.
        getAliyunConfigRequest(platform, env)
    }

    /**
     * 获取阿里云鉴权Token
     */
    suspend fun getAliyunAuthToken(
        platform: String = "android",
        env: String = "prod"
    ): Result<AliyunAuthToken> = withContext(Dispatchers.IO) {
        // The auth-token request uses the same platform and env defaults as the config request
        // above, and also runs without the token gate.
        getAliyunAuthTokenRequest(platform, env)
    }

    // ================= VIP接口 =================

    /**
     * 获取VIP套餐价格 - 委托给 VipApiClient
     */
    suspend fun getVipPrices(): Result<VipPricesResponse> = executeWithTokenRefresh { token ->
        com.evtefen.cord.vip.VipApiClient.getVipPrices(token)
    }

    /**
     * 创建预支付订单 - 委托给 VipApiClient
     */
    suspend fun createVipOrder(vipType: Int, payMethod: String): Result<CreateVipOrderResponse> = executeWithTokenRefresh { token ->
        com.evtefen.cord.vip.VipApiClient.createVipOrder(token, vipType, payMethod)
    }

    /**
     * 查询订单状态 - 委托给 VipApiClient
     */
    suspend fun getVipOrderStatus(orderNo: String): Result<VipOrderStatus> = executeWithTokenRefresh { token ->
        com.evtefen.cord.vip.VipApiClient.getVipOrderStatus(token, orderNo)
    }

    /**
     * 查询支付订单状态 - 委托给 VipApiClient
     */
    suspend fun queryPayOrder(orderNo: String): Result<PayOrderQueryResult> = executeWithTokenRefresh { token ->
        com.evtefen.cord.vip.VipApiClient.queryPayOrder(token, orderNo)
    }

    /**
     * 获取VIP状态 - 委托给 VipApiClient
     */
    suspend fun getVipStatus(): Result<VipStatus> = executeWithTokenRefresh { token ->
        com.evtefen.cord.vip.VipApiClient.getVipStatus(token)
    }

    // ================= 文档接口 =================

    /**
     * 获取文档分类列表
     */
    suspend fun getArticleCategories(): Result<List<ArticleCategory>> = withContext(Dispatchers.IO) {
        // Article categories are fetched without a token, on the IO dispatcher.
        fetchArticleCategories()
    }

    /**
     * 获取文档分类下的文档（带分页）
     */
    suspend fun getArticles(
        category: String? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): Result<ArticleListResponse> = withContext(Dispatchers.IO) {
        // The positional order here is page, pageSize, category, which differs from this method's
        // own parameter order. With no arguments, the call requests page 1 with 20 items and a
        // null category.
        fetchArticles(page, pageSize, category)
    }

    /**
     * 获取文档详情
     * @param slug 文档 slug
     */
    suspend fun getArticleDetail(slug: String): Result<ArticleDetail> = withContext(Dispatchers.IO) {
        // The slug is forwarded as given, without the token gate.
        fetchArticleDetail(slug)
    }
}
