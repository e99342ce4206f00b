/*
 * Groups the VIP and payment requests. Each suspend function forwards to a request function, with
 * createVipOrderRequest called as an extension on ApiClient. Where there are other arguments, the
 * leading token is moved to the last position the called function expects.
 */
package com.evtefen.cord.vip

import com.evtefen.cord.ApiClient
import com.evtefen.cord.createVipOrderRequest

/**
 * VIP 接口，转交给 com.evtefen.cord 中的请求函数（token 在前，按各函数的参数顺序传递）
 */
object VipApiClient {
    suspend fun getVipPrices(token: String) = com.evtefen.cord.getVipPrices(token)
    suspend fun createVipOrder(token: String, vipType: Int, payMethod: String) = ApiClient.createVipOrderRequest(vipType, payMethod, token)
    suspend fun getVipOrderStatus(token: String, orderNo: String) = com.evtefen.cord.getVipOrderStatus(orderNo, token)
    suspend fun queryPayOrder(token: String, orderNo: String) = com.evtefen.cord.queryPayOrder(orderNo, token)
    suspend fun getVipStatus(token: String) = com.evtefen.cord.getVipStatus(token)
}
