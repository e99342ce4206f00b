/*
 * Carries an optional new nickname and avatar, each null unless given.
 */
package com.evtefen.cord

data class UpdateUserInfoRequest(
    val nickname: String? = null,
    val avatar: String? = null
)
