/*
 * Access and refresh tokens plus the user profile, mapped from snake_case JSON keys.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class AuthTokens(
    @SerializedName("access_token")  val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    val user: UserProfile,
)
