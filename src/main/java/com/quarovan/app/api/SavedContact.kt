/*
 * Stored contact record; created_at maps to createdAt and may be null.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class SavedContact(
    val id: String,
    val name: String,
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("created_at") val createdAt: String? = null,
)
