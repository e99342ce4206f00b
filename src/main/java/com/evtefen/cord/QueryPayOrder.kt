/*
 * Runs the pay order query on the IO dispatcher so the blocking HTTP call leaves the caller's
 * thread.
 */
package com.evtefen.cord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询支付订单。
 */
internal suspend fun queryPayOrder(orderNo: String, accessToken: String): Result<PayOrderQueryResult> =
    withContext(Dispatchers.IO) {
        queryPayOrderRequest(orderNo = orderNo, accessToken = accessToken)
    }
