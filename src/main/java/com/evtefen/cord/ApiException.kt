/*
 * Carries the numeric response code alongside the error message for failed API calls.
 */
package com.evtefen.cord

class ApiException(
    val code: Int,
    message: String
) : Exception(message)
